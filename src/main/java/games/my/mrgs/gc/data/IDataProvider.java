/*
 * Source of the top-level data and item list that GCDataModel.update copies, with loading and
 * subscriber notification of load results.
 */
package games.my.mrgs.gc.data;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.optional.Optional;

import java.util.List;

public interface IDataProvider {
    void loadData(boolean force);
    void invalidate();
    void dataLoadingError();
    void proceedData(MRGSMap map);
    Optional getData();
    List getDataItems();
    void subscribe(IDataReceiver receiver);
    void unsubscribe(IDataReceiver receiver);

    interface IDataReceiver {
        void onDataReceived(boolean success);
    }
}
