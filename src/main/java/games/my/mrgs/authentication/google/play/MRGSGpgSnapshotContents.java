package games.my.mrgs.authentication.google.play;

import androidx.annotation.NonNull;

/**
 * Интерфейс доступа к данным сейва.
 */
public interface MRGSGpgSnapshotContents {

    /**
     * Метод возвращает данные сейва.
     *
     * @return данные сейва.
     */
    @NonNull
    byte[] readFully();
}
