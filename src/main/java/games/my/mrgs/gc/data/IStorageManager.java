/*
 * Resolves cache folders and opens file streams, returning an Optional for streams instead of
 * throwing.
 */
package games.my.mrgs.gc.data;

import games.my.mrgs.utils.optional.Optional;

import java.io.File;

public interface IStorageManager {
    File getGCDir();
    File getCampaignsDir(String gcId);
    Optional getFileInputStream(File file);
    Optional getFileOutputStream(File file);
}
