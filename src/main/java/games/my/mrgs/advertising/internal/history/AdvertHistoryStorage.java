/*
 * Persists the advertising view history as one JSON array string in a private SharedPreferences
 * file, converting items to and from MRGSMap. Each write replaces the whole stored list, and read
 * returns an empty list when nothing is stored or the text doesn't parse to a list.
 */
package games.my.mrgs.advertising.internal.history;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

class AdvertHistoryStorage implements HistoryStorage<List<AdvertHistoryItem>>{
    private final static String PREF_NAME = "piligrim.history";
    private final static String SHOW_HISTORY_KEY = "showed_adverts";

    private final Context context;

    public AdvertHistoryStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences pref(){
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public List<AdvertHistoryItem> read() {
        List<AdvertHistoryItem> items = new ArrayList<>();

        final String displayHistoryJson = pref().getString(SHOW_HISTORY_KEY, "");
        if(!MRGSStringUtils.isEmpty(displayHistoryJson)){
            final List<MRGSMap> list = MRGSJson.listWithString(displayHistoryJson);
            if(list != null){
                for (MRGSMap m : list){
                    items.add(AdvertHistoryItem.fromMRGSMap(m));
                }
            }
        }

        return items;
    }

    @Override
    public void write(List<AdvertHistoryItem> data) {
        MRGSList mrgsList = new MRGSList(data.size());
        for (AdvertHistoryItem historyItem : data) {
            MRGSMap m = historyItem.toMRGSMap();
            mrgsList.add(m);
        }
        String storeString = MRGSJson.stringWithList(mrgsList);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a following read already sees the new value.
        pref().edit().putString(SHOW_HISTORY_KEY, storeString).apply();
    }
}
