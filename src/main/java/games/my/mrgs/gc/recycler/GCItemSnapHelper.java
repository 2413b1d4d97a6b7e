package games.my.mrgs.gc.recycler;

/**
 * What the slider's snap helpers report.
 */
public interface GCItemSnapHelper {

    interface OnSnapListener {
        /**
         * The slider came to rest on the card at this position.
         */
        void onSnapToPosition(int position);
    }
}
