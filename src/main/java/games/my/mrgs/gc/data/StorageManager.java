/*
 * Resolves cache locations as a fixed subfolder of the app's cache directory, with one child
 * folder per id. Opens file streams, turning a null or unopenable file into an empty Optional
 * after a verbose log line. Reads and writes whole files as strings.
 */
package games.my.mrgs.gc.data;

import android.content.Context;
import android.content.res.AssetManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class StorageManager implements IStorageManager {
    private final AssetManager assets;
    private final File cacheDir;

    public StorageManager(Context context) {
        this.assets = context.getAssets();
        this.cacheDir = context.getCacheDir();
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public File getGCDir() {
        return new File(getCacheDir(), "GameCenter");
    }

    /**
     * The id is used directly as the folder name; an empty id resolves to the same path as
     * getGCDir.
     */
    public File getCampaignsDir(String gcId) {
        return new File(getGCDir(), gcId);
    }

    public Optional getFileInputStream(File file) {
        if (file != null) {
            try {
                return Optional.of(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                MRGSLog.vp("StorageManager getFileInputStream " + file.getAbsolutePath());
            }
        }
        return Optional.empty();
    }

    public Optional getFileOutputStream(File file) {
        if (file != null) {
            try {
                // Creates the missing parent chain first so a file in a new per-id folder can be
                // opened. The result of mkdirs is ignored, so a failure shows up as
                // FileNotFoundException below.
                file.getParentFile().mkdirs();
                return Optional.of(new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                MRGSLog.vp("StorageManager getFileOutputStream " + file.getAbsolutePath());
            }
        }
        return Optional.empty();
    }

    public boolean writeStringToFile(String content, File file) {
        // getBytes and the String constructor in readStringFromFile both use the platform default
        // charset, so a string written here reads back unchanged.
        return MRGSFileManager.writeFile(content.getBytes(), file.getAbsolutePath());
    }

    public Optional readStringFromFile(File file) {
        byte[] bytes = MRGSFileManager.readFile(file.getAbsolutePath());
        // A null result from readFile, such as for a missing file, becomes an empty Optional.
        return bytes == null ? Optional.empty() : Optional.of(new String(bytes));
    }
}
