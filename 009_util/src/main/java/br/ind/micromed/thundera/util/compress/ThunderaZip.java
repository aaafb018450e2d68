/*
 * Compresses byte arrays to gzip at the highest deflate level and decompresses gzip streams. On
 * failure zip returns null and unzip returns the bytes it read; errors are logged rather than
 * thrown.
 */
package br.ind.micromed.thundera.util.compress;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

@Component
public class ThunderaZip {

	public ThunderaZip(){}
	
	public byte[] zip(byte[] conteudo) {
		byte[] buf = null;
		ByteArrayOutputStream byteArrayOutput = null;
		GZIPOutputStream gzipOutput = null;	
		try{ 
		    byteArrayOutput = new ByteArrayOutputStream();
		   	// GZIPOutputStream has no setter for the compression level, so this anonymous
		   	// subclass's initializer sets it on the protected Deflater.
		   	gzipOutput = new GZIPOutputStream(byteArrayOutput){ { def.setLevel(Deflater.BEST_COMPRESSION); } };
            gzipOutput.write(conteudo);
            gzipOutput.flush();
            // Closing writes the gzip trailer; calling toByteArray before this would return an
            // incomplete stream.
            gzipOutput.close();
            buf = byteArrayOutput.toByteArray();
        } catch (Exception ex) {
        	ThunderaLog.error(ex.getMessage(), ex);
        } finally {
			try{
				byteArrayOutput.close();
			} catch (Exception ex) {
				ThunderaLog.error(ex.getMessage(), ex); 			
			}
        }
        return buf;
    }
    
    /**
     * Returns null if both the gzip read and the raw fallback fail. The caller's stream is
     * closed.
     */
    public byte[] unzip(InputStream stream) {
    	byte[] buf = null;
        GZIPInputStream gzipInput = null;
        byte[] raw = null;
        try{
        	raw = IOUtils.toByteArray(stream);
        	// Decoding from an in-memory copy keeps the raw bytes after a failed decode: input
        	// without a gzip header makes this constructor throw, and the catch then returns raw.
        	gzipInput = new GZIPInputStream(new ByteArrayInputStream(raw));
    		if(gzipInput != null)
    			buf = IOUtils.toByteArray(gzipInput);
    	} catch (Exception ex) {
    		ThunderaLog.error(ex.getMessage(), ex);
    		// The whole stream was read before decompressing, so this fallback returns all of it.
    		buf = raw;
    	} finally {
			try{
				if(gzipInput != null)
				   gzipInput.close();
				stream.close();
			} catch (Exception ex) {
				ThunderaLog.error(ex.getMessage(), ex);			
			}
        }
        return buf;
    }
    
	
}
