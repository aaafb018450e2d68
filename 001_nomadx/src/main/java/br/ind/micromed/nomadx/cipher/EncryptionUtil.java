/*
 * Decrypts byte arrays with RSA using a public key whose PEM text is read once from the
 * /key/public.key resource in a static initializer. decrypt rebuilds the PublicKey from that text
 * on each call and returns the result as a String, or an empty string when any step fails.
 */
package br.ind.micromed.nomadx.cipher;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EncryptionUtil {

	private static final String ALGORITHM = "RSA";
	private static String PUBLIC_KEY;
	private static KeyFactory keyFactory = null;

	static {

		try {
			InputStream is = EncryptionUtil.class.getResourceAsStream("/key/public.key");
			PUBLIC_KEY = IOUtils.toString(is);
			
			keyFactory = KeyFactory.getInstance(ALGORITHM, new BouncyCastleProvider());
		} catch (Exception ex) {
			// On failure the key text and factory stay null, so later decrypt calls fall through
			// to the empty result.
			ex.printStackTrace();
		}
	}

	public static String decrypt(byte[] text) {

		byte[] dectyptedText = new byte[0];

		try {
			PublicKey key = getRSAPublicKey();
			Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", new BouncyCastleProvider());
			cipher.init(Cipher.DECRYPT_MODE, key);
			dectyptedText = cipher.doFinal(text);
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

		// Bytes are turned into text with the platform default charset.
		return new String(dectyptedText);
	}

	private static PublicKey getRSAPublicKey() {

		try {
			String publicKeyPEM = PUBLIC_KEY.replace("-----BEGIN PUBLIC KEY-----", "") //
					.replace("-----END PUBLIC KEY-----", "");

			// Removing the PEM header and footer leaves only the Base64 body, which decodes to the
			// X.509 key bytes.
			byte[] encoded = Base64.decodeBase64(publicKeyPEM.getBytes());
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(encoded);
			PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
			return publicKey;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		// A null key makes cipher.init throw inside decrypt, where it is caught and logged.
		return null;
	}
}
