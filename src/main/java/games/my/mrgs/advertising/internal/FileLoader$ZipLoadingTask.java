package games.my.mrgs.advertising.internal;

import java.util.List;

public class FileLoader$ZipLoadingTask extends FileLoader$LoadingTask {
    public FileLoader$ZipLoadingTask(String campaignId, List data, FileLoader$FileLoadingDelegate delegate) {
        super(campaignId, data, delegate);
    }

    @Override
    protected FileLoader$LoadingStatus doInBackground(Void... params) {
        // Archives are unpacked only after every file is present and verified. Any loading failure
        // returns before extraction.
        FileLoader$LoadingStatus status = super.doInBackground(params);
        if (status != FileLoader$LoadingStatus.OK) {
            return status;
        }
        boolean result = true;
        for (Object o : _data) {
            FileLoader$Job job = (FileLoader$Job) o;
            if (job.data.getName().endsWith(".zip")) {
                // &= keeps unpacking the remaining archives after a failure. Each archive is
                // extracted into its own folder, and any failure makes the result BROKEN_FILE.
                result &= ZipExtractor.unpackZip(job.data.getParentFile().getAbsolutePath(), job.data);
            }
        }
        if (result) {
            return FileLoader$LoadingStatus.OK;
        } else {
            AdvertisingMetrics.zipExtractError(_campaignId);
            return FileLoader$LoadingStatus.BROKEN_FILE;
        }
    }
}
