/*
 * Copies one file stream into another in 4096-byte chunks and closes both streams, even when
 * reading or writing fails.
 */
package at.spar.hervis.hervissports.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Copies the whole input to the output and closes both.
     */
    public static void copyFile(FileInputStream in, FileOutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 only at end of stream, and any chunk may be shorter than the buffer,
            // so only len bytes are written.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
