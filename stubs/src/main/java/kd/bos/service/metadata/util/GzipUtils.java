// Stand-in of the platform: only what the balance module calls.
package kd.bos.service.metadata.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * Text compressed with gzip and sent as Base64.
 */
public class GzipUtils {

    private GzipUtils() {
    }

    /**
     * The text held in the Base64 gzip data, read in the charset.
     */
    public static String uncompress(String compressed, String charset) {
        if (compressed == null) {
            return null;
        }
        byte[] data = Base64.getMimeDecoder().decode(compressed);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), Charset.forName(charset));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
