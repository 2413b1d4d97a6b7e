package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;

import java.util.List;

/** Collects the store's products of a request. */
public interface Collector {
    interface ResultCallback {
        void onSuccess(List<StoreProduct> products);

        void onFailed(MRGSError error);
    }

    void collect(ResultCallback callback);
}
