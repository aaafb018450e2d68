/*
 * Packs named files into an in-memory zip archive and pulls a single named entry back out of a zip
 * file. Both methods log failures and return null instead of throwing.
 */
package br.ind.micromed.thundera.util.zip;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class GzipUtils {

	/**
	 * Map keys become entry names and values supply the file contents; the result is the whole
	 * archive as a byte array.
	 */
	public static byte[] zipFiles(Map<String, File> arquivos) {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			CheckedOutputStream checksum = new CheckedOutputStream( output, new Adler32());
			
			// Writes through the Adler32 stream, so the checksum covers every compressed byte,
			// including the archive directory.
			ZipOutputStream zipOutputStream = new ZipOutputStream(checksum);
			zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
			
			for (Entry<String, File> entry : arquivos.entrySet()) {
				byte[] buffer = FileUtils.readFileToByteArray( entry.getValue() );
				ZipEntry zipEntry = new ZipEntry( entry.getKey() );
				// Opening a new entry closes the previous one, so only the last entry needs the
				// explicit closeEntry after the loop.
				zipOutputStream.putNextEntry(zipEntry);
				zipOutputStream.write(buffer);
			}
			zipOutputStream.closeEntry();
			zipOutputStream.finish();
			zipOutputStream.close();
			
			long value = checksum.getChecksum().getValue();
			// The bytes are returned only when the checksum is above zero; otherwise the result is
			// null.
			if (value > 0L) {
				byte[] buffer = output.toByteArray();
				IOUtils.closeQuietly(output);
				return buffer;
			}
			return null;
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Returns the first entry whose name matches exactly. If nothing matches, the result is an
	 * empty array rather than null.
	 */
	public static byte[] extractFile(File zip, String name) {
		ZipInputStream zipInputStream = null;
		try {
			ByteArrayOutputStream temp = new ByteArrayOutputStream();
			int len;
			ZipEntry zipEntry = null;
			zipInputStream = new ZipInputStream(new FileInputStream(zip));
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				if ( zipEntry.getName().equals(name) ) {
					// Copies in 2048-byte chunks until read reports no more data for this entry.
					byte[] buffer = new byte[2048];
					while ((len = zipInputStream.read(buffer)) > 0) {
						temp.write(buffer, 0, len);
					}
					break;
				}
			}
			return temp.toByteArray();
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			return null;
		} finally {
			// Runs on success and on error alike, so the file handle is released either way.
			IOUtils.closeQuietly(zipInputStream);
		}
	}
}
