package games.my.mrgs.showcase.internal.utils;

import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /** Deletes the folder with all it holds. */
    public static void deleteDirectory(File directory) {
        MRGSFileManager.deleteDirectory(directory);
    }
}
