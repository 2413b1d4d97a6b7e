/*
 * Reads, writes and deletes files and resolves the SDK's folders under the app's files folder.
 * readFile and writeFile stream through MRGSStreamUtils; on an IO failure they log and return null
 * or false instead of throwing. The String overloads just wrap a File. The folder getters create
 * their folder on first use and return its absolute path with a trailing separator.
 */
package games.my.mrgs.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** File helpers over the app's private files folder. */
public final class MRGSFileManager {

    private MRGSFileManager() {
    }

    @Nullable
    public static byte[] readFile(String path) {
        return readFile(new File(path));
    }

    /** The file's bytes, or null when it is missing or can't be read. */
    @Nullable
    public static byte[] readFile(File file) {
        // Missing paths and folders both return null here without logging; only IO errors are
        // logged.
        if (!file.isFile()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            MRGSStreamUtils.copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can't read " + file, e);
            return null;
        } finally {
            // in is still null when the FileInputStream constructor throws, and closeSilently
            // skips a null.
            MRGSStreamUtils.closeSilently(in);
        }
    }

    public static boolean writeFile(byte[] data, String path) {
        return writeFile(data, new File(path));
    }

    /** Writes data (creating parent folders); false on failure. */
    public static boolean writeFile(byte[] data, File file) {
        File parent = file.getParentFile();
        // Returns before any stream is opened when the parent folder is missing and can't be
        // created.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        FileOutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so a write replaces its whole contents.
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can't write " + file, e);
            return false;
        } finally {
            MRGSStreamUtils.closeSilently(out);
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static void deleteFileSilently(@Nullable File file) {
        if (file != null && file.exists() && !file.delete()) {
            MRGSLog.vp("MRGSFileManager couldn't delete " + file);
        }
    }

    public static boolean deleteDirectory(File directory) {
        // listFiles returns null for a plain file or an unreadable folder; then only the final
        // delete is tried.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    // Results of inner deletes are not checked; the returned value only says
                    // whether the top folder itself was removed, and that fails if any child is
                    // left.
                    child.delete();
                }
            }
        }
        return directory.delete();
    }

    public static boolean existFile(String path) {
        return new File(path).exists();
    }

    public static boolean hasFileExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // A dot at index 0 (".hidden") or as the last character ("a.") doesn't count; in "a.png"
        // the dot is at index 1, which is below 4, so the result is true.
        return dot > 0 && dot < name.length() - 1;
    }

    /** The SDK's own folder in the app's files, with a trailing separator. */
    public static String getWritableAppPath() {
        return getWritableAppPath(MRGService.getAppContext());
    }

    public static String getWritableAppPath(Context context) {
        return folder(context, "mrgs");
    }

    public static String getPastboardPath() {
        return folder(MRGService.getAppContext(), "mrgs_pasteboard");
    }

    public static String getAuthPath() {
        return folder(MRGService.getAppContext(), "mrgs_auth");
    }

    private static String folder(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        if (!dir.exists()) {
            // The mkdirs result is ignored; the path is returned whether or not the folder now
            // exists.
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
