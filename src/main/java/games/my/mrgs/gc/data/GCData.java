/*
 * Parsed form of a campaigns response. fromMRGSMap reads the id, the bonus icon URL and its hash,
 * and the campaigns list, building one GCDataItem from each entry that parses. The icon's local
 * file is the last path segment of its URL, placed in the storage manager's game center directory.
 */
package games.my.mrgs.gc.data;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class GCData {

    private String gcId;
    private String bonusIcon;
    private String bonusIconHash;
    private ArrayList<GCDataItem> campaigns;
    public GCData(){
        campaigns = new ArrayList<>();
        gcId = "";
        bonusIcon = "";
        bonusIconHash ="";
    }

    // Returns empty for a null or empty map, and also when the campaigns list is absent. A present
    // but empty list still yields data, with size 0. Entries GCDataItem rejects are skipped, so
    // size can be below the list length, and every entry must be an MRGSMap for the cast to
    // succeed.
    public static Optional<GCData> fromMRGSMap(MRGSMap rawData){
	    MRGSLog.vp("GCData input data: " + rawData);
	    if (rawData != null && rawData.size() > 0) {
		    final GCData dataObject = new GCData();
		    // Unlike the icon fields, the id has no default and stays null when missing.
		    dataObject.gcId = (String) rawData.get("id");
		    dataObject.bonusIcon = (String)rawData.get("money_file", "");
            dataObject.bonusIconHash = (String)rawData.get("money_file_hash","");
		    final Optional<MRGSList> optionalList = Optional.ofNullable((MRGSList) rawData.get("campaigns"));
		    if (optionalList.isPresent()){
			    final MRGSList campaignsList = optionalList.get();
			    MRGSLog.vp("GCData got campaigns: " + campaignsList.size());
			    dataObject.campaigns = new ArrayList<GCDataItem>(campaignsList.size());
			    if (campaignsList.size() > 0){
				    final int size = campaignsList.size();
				    for (int i = 0; i < size; i++) {
					    final Object item = campaignsList.get(i);
					    final Optional<GCDataItem> optionalItem = GCDataItem.fromMRGSMap((MRGSMap) item);
					    if (optionalItem.isPresent()){
						    dataObject.campaigns.add(optionalItem.get());
					    }
				    }
			    }
			    return Optional.of(dataObject);
		    }
	    }
	    return Optional.empty();
    }

    public String getId(){
	    return this.gcId;
    }

    public Optional<String> getBonusIconFileName(){
        if (!MRGSStringUtils.isEmpty(this.bonusIcon)){
            // Example: "a/b/coin.png" splits to ["a","b","coin.png"] and gives "coin.png"; a value
            // without slashes is returned whole.
            String[] arr = bonusIcon.split("/");
            return Optional.of(arr[arr.length - 1]);
        } else {
            return Optional.empty();
        }
    }

    public Optional<File> getBonusIconLocalPath(IStorageManager storageManager){
        File gcImagesFolder = storageManager.getGCDir();
        Optional<String> fileName = getBonusIconFileName();
        if (fileName.isPresent()) {
            final File file = new File(gcImagesFolder, fileName.get());
            return Optional.of(file);
        } else {
            return Optional.empty();
        }
    }

    public String getBonusIconUrl(){
        return this.bonusIcon;
    }

    public String getBonusIconHash() { return this.bonusIconHash; }

    public int size(){
        // Guards against null so callers such as isDataAvailable get 0 rather than an exception.
        return campaigns != null ? campaigns.size() : 0;
    }

    public List<GCDataItem> getItems(){
        return campaigns != null ? campaigns : new ArrayList<>();
    }

	public void print() {
		MRGSLog.vp("GCData id " + this.gcId);
		if (campaigns.size() == 0){
			MRGSLog.vp("GCData is empty");
			return;
		}
		for (GCDataItem campaign : this.campaigns) {
			campaign.print();
		}

	}
}
