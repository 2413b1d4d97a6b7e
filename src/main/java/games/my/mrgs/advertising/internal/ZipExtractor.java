package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a playable's archive into its campaign folder, so that its index.html lies at the
 * folder's root.
 */
final class ZipExtractor {

    private ZipExtractor() {
    }

    /** False when the archive cannot be read or an entry would land outside targetDir. */
    static boolean unpackZip(String targetDir, File zip) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            String root = new File(targetDir).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(targetDir, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    MRGSStreamUtils.copy(in, out);
                }
            }
            return true;
        } catch (IOException e) {
            MRGSLog.error("ZipExtractor can not unpack " + zip + ": " + e.getMessage());
            return false;
        }
    }
}
