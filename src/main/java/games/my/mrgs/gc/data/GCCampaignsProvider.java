/*
 * Keeps the current game center campaign data and delivers it to subscribed receivers on the UI
 * thread. loadData picks a source on a background thread: memory if still fresh, then a gc.json
 * cache file, then a server request. The public proceedData receives a response map, parses it,
 * may store the social user id in the credentials and compares bonus titles with the previous
 * data. It then writes the cache and notifies receivers. The downloading flag keeps loads from
 * overlapping and is cleared by proceedData, dataLoadingError, or the memory and cache paths. Data
 * counts as fresh for six hours, and the cache only for the device's current language.
 */
package games.my.mrgs.gc.data;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.gc.auth.IGCCredentials;
import games.my.mrgs.gc.requests.GCCheckCampaigns;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@SuppressWarnings("WeakerAccess")
public class GCCampaignsProvider implements IDataProvider, ITestDataProvider {

    /**
     * Seconds from MRGS.timeUnix, taken at parse time for server data or from the cache file when
     * restored.
     */
    private int lastUpdateTime;
    private final IStorageManager storageManager;
    /**
     * True from loadData until a result, error or cache hit; while set, further loadData calls
     * return at once.
     */
    private boolean downloading;
    private Optional<GCData> data = Optional.empty();
    private final Set<IDataReceiver> dataUpdateReceivers = new HashSet<>();
    /**
     * Remembered from the last loadData call so notifyData can suppress the refill hint after a
     * forced load.
     */
    private boolean force;
    private final IGCCredentials credentials;
    private final boolean testMode;
    private String testGameCenterID;
    private boolean testIgnoreUser;

    public GCCampaignsProvider(IStorageManager storageManager, IGCCredentials credentials, boolean testMode) {
        this.storageManager = storageManager;
        this.credentials = credentials;
        this.testMode = testMode;
    }

    @Override
    public synchronized void proceedData(MRGSMap dataMap) {
        proceedData(dataMap, MRGS.timeUnix(), false);
    }

    /**
     * perFileData is true when restoring from the cache. That skips both the comparison, so
     * receivers get false, and writing the same data back to the file.
     */
    private void proceedData(MRGSMap dataMap, int updateTime, boolean perFileData) {

        final Optional<GCData> data = GCData.fromMRGSMap(dataMap);
        boolean depth = false;
        downloading = false;
        if (data.isPresent()) {
            data.get().print();
            tryToFindUserId(dataMap);
            lastUpdateTime = updateTime;
            final Optional<GCData> oldData = this.data;
            if (oldData != null && !perFileData) {
                // compareContent returns true when there was no earlier data, so the first load
                // always signals a refill unless it was forced.
                depth = compareContent(data, oldData);
            }
            this.data = data;
            // The cache stores the raw response map, not the parsed object, so restoreData passes
            // it through fromMRGSMap again.
            if (!perFileData) saveData(dataMap);
            notifyData(depth);
        } else {
            MRGSLog.vp("GCCampaignsProvider no data to proceed");
        }
    }

	@Override
	public void dataLoadingError() {
		downloading = false;
	}

	@Override
    public void subscribe(final IDataReceiver dataReceiver) {
        synchronized (dataUpdateReceivers) {
            dataUpdateReceivers.add(dataReceiver);
        }
    }

	@Override
    public void unsubscribe(IDataReceiver dataReceiver) {
        synchronized (dataUpdateReceivers) {
            dataUpdateReceivers.remove(dataReceiver);
        }
    }

    public boolean isDataAvailable() {
        final int currentTime = MRGS.timeUnix();
        // Requires at least one campaign and an age under 21600 seconds. Example: data updated at
        // 1000 stays available while timeUnix is at most 22599.
        return data.isPresent() && data.get().size() > 0 && currentTime - lastUpdateTime < 6 * 60 * 60;
    }

	@Override
    public List<GCDataItem> getDataItems() {
        if (data.isPresent()) {
            return data.get().getItems();
        } else {
            return new ArrayList<>();
        }
    }

	@Override
	public Optional<GCData> getData() {
		return data;
	}

	@Override
    public void loadData(final boolean force) {
        if (!downloading) {
            downloading = true;
            this.force = force;
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    // Priority order: a forced load always downloads; otherwise fresh memory data
                    // is re-announced, then the cache is tried, and a download happens only if
                    // that fails.
                    if (force) {
                        downloadData(force);
                    } else if (isDataAvailable()) {
                        downloading = false;
                        notifyData(false);
                    } else if (!restoreData()) { // if restore failed we have to download data
                        downloadData(force);
                    } else { // if we restored data successfully we don't need to download it
                        // The successful restore already notified receivers inside proceedData,
                        // with false as the refill hint.
                        downloading = false;
                    }
                }
            });
        }
    }

    /**
     * True when a new campaign id has a non-empty bonus title or a known id's title text changed;
     * removals alone give false. Example: old {A:"x"} and new {A:"x", B:""} give false, while new
     * {A:"y"} gives true.
     */
    private boolean compareContent(final Optional<GCData> newData, final Optional<GCData> oldData) {
        if (!oldData.isPresent()) {
            return true;
        } else if (!newData.isPresent()) {
            return false;
        }
        // Keyed by campaign id; if old data repeats an id, the later item wins.
        final Map<String, GCDataItem> oldMap = new TreeMap<>();
        for (GCDataItem item : oldData.get().getItems()) {
            oldMap.put(item.getId(), item);
        }
        for (GCDataItem item : newData.get().getItems()) {
            final GCDataItem itemInMap = oldMap.get(item.getId());
            if (itemInMap == null && !MRGSStringUtils.isEmpty(item.getBonusTitle())) {
                return true;
            } else if (itemInMap != null && !itemInMap.getBonusTitle().equals(item.getBonusTitle())) {
                return true;
            }
        }
        return false;
    }

    private boolean restoreData() {
        final Optional<InputStream> inputStream = this.storageManager.getFileInputStream(
                new File(this.storageManager.getGCDir(), "gc.json"));
	    if (inputStream.isPresent()) {
		    Optional<MRGSMap> gcData = getGCDataFromInputStream(inputStream.get());
		    if (gcData.isPresent()) {
			    final int lastUpdateTime = (int) gcData.get().get("last_update_time", 0);
			    final String locale = (String)gcData.get().get("locale","");
			    // A cache with no locale, or one written for another language, is ignored, and
			    // loadData then downloads.
			    if (!MRGSStringUtils.isEmpty(locale) && MRGSDevice.getInstance().getLanguage().equals(locale)){
			    	MRGSMap gcDataServer = (MRGSMap)gcData.get().get("gc_data", new MRGSMap());
				    proceedData(gcDataServer, lastUpdateTime, true);
					// A cache older than six hours or with no campaigns returns false, so loadData
					// downloads. That data has still been loaded into memory and announced.
					return isDataAvailable();
			    }
		    }
	    }

	    return false;
    }

    private void saveData(MRGSMap dataMap) {
	    final Optional<OutputStream> outputStream = this.storageManager.getFileOutputStream(
			    new File(this.storageManager.getGCDir(), "gc.json"));
	    if (outputStream.isPresent()) {
		    MRGSMap bundle = new MRGSMap();
		    bundle.put("gc_data", dataMap);
		    bundle.put("last_update_time", this.lastUpdateTime);
		    bundle.put("locale", MRGSDevice.getInstance().getLanguage());
		    writeGCDataToOutputStream(bundle, outputStream.get());
	    }
    }
	
    /**
     * Reads the whole stream as UTF-8 and parses it as JSON. An empty file or an IOException gives
     * an empty Optional, and the stream is closed in finally.
     */
    private Optional<MRGSMap> getGCDataFromInputStream(InputStream inputStream) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            MRGSStreamUtils.copy(inputStream, outputStream);
            outputStream.flush();
            inputStream.close();
            final String s = new String(outputStream.toByteArray(), Charset.forName("utf-8"));
            outputStream.close();
            if (!MRGSStringUtils.isEmpty(s)){
	            return Optional.ofNullable(MRGSJson.mapWithString(s));
            }
        } catch (IOException e) {
            MRGSLog.error(e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                MRGSLog.error(e);
            }
        }
        return Optional.empty();
    }

    /**
     * Writes the bundle as UTF-8 JSON; IO errors are only logged, so saveData's caller gets no
     * signal.
     */
    private void writeGCDataToOutputStream(MRGSMap data, OutputStream outputStream) {
        try {
            outputStream.write(MRGSJson.stringWithMap(data).getBytes(Charset.forName("utf-8")));
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            MRGSLog.error(e);
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                MRGSLog.error(e);
            }
        }
    }

    /**
     * Receivers are copied under the lock so subscribe or unsubscribe calls made during a callback
     * do not disturb the loop. The flag passed is false whenever the last loadData was forced,
     * whatever the comparison found.
     */
    private void notifyData(final boolean mustBeRefilled) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                final Collection<IDataReceiver> receivers;
                synchronized (dataUpdateReceivers) {
                    receivers = new LinkedList<>(dataUpdateReceivers);
                }
                for (IDataReceiver receiver : receivers) {
                    receiver.onDataReceived(!force && mustBeRefilled);
                }
            }
        });
    }

	@Override
	public void invalidate() {
		// Clears memory only; gc.json remains, so the next unforced loadData can restore from it.
		this.data = Optional.empty();
	}

	/**
	 * Acts only when both social and socialUserId are present. An Integer id becomes its decimal
	 * string and a String is used as-is. Any other type leaves the user id unchanged, though the
	 * social value is still set and saved.
	 */
	private void tryToFindUserId(MRGSMap dataMap) {
		if (dataMap != null){
			final String social = (String) dataMap.get("social");
			if (social != null){
				final Object socialUserId = dataMap.get("socialUserId");
				if (socialUserId != null){
					if (socialUserId instanceof Integer) {
						this.credentials.setUserId(String.valueOf((Integer) socialUserId));
					} else if (socialUserId instanceof String) {
						this.credentials.setUserId((String) socialUserId);
					}
					this.credentials.setSocial(social);
					this.credentials.save();
				}
			}
		}

	}

	/**
	 * Test-mode fields are added only when testMode is set. A stored user id takes precedence over
	 * a token, and with neither the request carries no identity before it is queued with
	 * MRGSTransferManager.
	 */
	private void downloadData (boolean force) {
		final GCCheckCampaigns.Builder requestBuilder = new GCCheckCampaigns.Builder();
		if (this.testMode){
		    requestBuilder.setID(this.testGameCenterID);
		    requestBuilder.ignoreUser(this.testIgnoreUser);
            requestBuilder.testMode(true);
        }
		final String userId = this.credentials.getUserId();
		if (!MRGSStringUtils.isEmpty(userId)){
			requestBuilder.setSocial(credentials.getSocial());
			requestBuilder.setUserId(credentials.getUserId());
		} else if (credentials.getToken() != null){
            requestBuilder.setSocial(credentials.getSocial());
			requestBuilder.setToken(credentials.getToken());
		}
		requestBuilder.sendNow(force);
		MRGSTransferManager.addToSendingBuffer(requestBuilder.build());
	}
}
