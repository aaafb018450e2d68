/*
 * Checks that unzip returns the whole body both for data produced by zip and for data that was
 * never gzipped.
 */
package br.ind.micromed.thundera.util.compress;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ThunderaZipTest {

	@Test
	void unzipDevolveOCorpoInteiroComOuSemGzip() {
		byte[] corpo = "{\"id\":1}".getBytes(StandardCharsets.UTF_8);
		ThunderaZip zip = new ThunderaZip();
		assertArrayEquals(corpo, zip.unzip(new ByteArrayInputStream(zip.zip(corpo))));
		assertArrayEquals(corpo, zip.unzip(new ByteArrayInputStream(corpo)));
	}
}
