/*
 * Stores history items as a JSON list of maps under "showed_adverts" in the private preferences
 * file "mrgs.showcase.history". read turns each map into an item with HistoryItem.fromMRGSMap.
 * write turns each item back with toMRGSMap and replaces the whole stored list through apply.
 */
package games.my.mrgs.showcase.internal.history;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

class HistoryStorage implements Storage<List<HistoryItem>> {

    private final Context context;

    public HistoryStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences pref() {
        return context.getSharedPreferences("mrgs.showcase.history", Context.MODE_PRIVATE);
    }

    @Override
    public List<HistoryItem> read() {
        List<HistoryItem> items = new ArrayList<HistoryItem>();
        String historyString =pref().getString("showed_adverts", "");
        // A missing key or an empty string gives an empty list. So does a null result from
        // MRGSJson.listWithString.
        if(MRGSStringUtils.isEmpty(historyString)) {
            return items;
        }
        ArrayList dictionaries = MRGSJson.listWithString(historyString);
        if (dictionaries == null) {
            return items;
        }
        // The cast assumes every parsed element is an MRGSMap.
        for (MRGSMap dict : (List<MRGSMap>) dictionaries) {
            items.add(HistoryItem.fromMRGSMap(dict));
        }
        return items;
    }

    @Override
    public void write(List<HistoryItem> items) {
        MRGSList dictionaries = new MRGSList(items.size());
        for (HistoryItem item : items) {
            dictionaries.add(item.toMRGSMap());
        }
        // Each write overwrites the whole stored list; nothing is merged with earlier data.
        pref().edit().putString("showed_adverts", MRGSJson.stringWithList(dictionaries)).apply();
    }
}
