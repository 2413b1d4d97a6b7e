/*
 * Returns the current Unix time as an Integer. It prefers the server time from MRGService when
 * that is positive and otherwise uses the local clock through MRGS.timeUnix.
 */
package games.my.mrgs.showcase.internal.history;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.optional.Supplier;

class CurrentTimeProvider implements Supplier {
    @Override
    public Integer get() {
        MRGService service = MRGService.getInstance();
        // A server time of 0 or below is treated as unknown.
        if(service.getServerTime() > 0)
            return service.getServerTime();
        else
            return MRGS.timeUnix();
    }
}
