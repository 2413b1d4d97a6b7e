/*
 * Supplies the current time from ServerTimeManager's approximate server clock, which the history
 * code compares against ages in seconds.
 */
package games.my.mrgs.advertising.internal.history;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.ServerTimeManager;
import games.my.mrgs.utils.optional.Supplier;

class CurrentTimeProvider implements Supplier<Integer> {

    @Override
    public Integer get() {
        return ServerTimeManager.getInstance(
                MRGService.getAppContext()).getInaccurateServerTime();
    }
}
