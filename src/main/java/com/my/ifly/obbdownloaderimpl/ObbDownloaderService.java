package com.my.ifly.obbdownloaderimpl;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.my.ifly.appservicesinterfaces.ObbDownloaderSettings;

/**
 * The service that downloads the expansion file. Its licensing key comes from the downloader
 * settings asset.
 */
public class ObbDownloaderService extends DownloaderService {
    @Override
    public String getPublicKey() {
        return ObbDownloaderSettings.GetServiceKey(this);
    }
}
