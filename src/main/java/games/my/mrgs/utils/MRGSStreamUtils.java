/*
 * Copies streams in 8 KB chunks, reads a stream into a UTF-8 string, and closes streams without
 * throwing.
 */
package games.my.mrgs.utils;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class MRGSStreamUtils {

    private MRGSStreamUtils() {
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        // Loops until read returns -1; neither stream is closed here, which is left to the caller.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            // The total is a long, so copies past 2 GB don't overflow.
            total += read;
        }
        return total;
    }

    public static String streamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // The bytes are always decoded as UTF-8, whatever encoding the stream actually uses.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void closeSilently(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing left to do with a stream that fails to close
            }
        }
    }
}
