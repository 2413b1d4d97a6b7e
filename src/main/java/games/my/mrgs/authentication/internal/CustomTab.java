package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSKtKt;

/** A URL to open in a browser's custom tab, for a result. */
public final class CustomTab {
    private final String url;
    private final String packageName;

    public CustomTab(@NonNull String url, @NonNull String packageName) {
        this.url = url;
        this.packageName = packageName;
    }

    /** False when no browser could be started. */
    public boolean openCustomTabForResult(@NonNull Activity activity, int requestCode) {
        return MRGSKtKt.launchCustomTabForResult(activity, Uri.parse(url), requestCode, packageName);
    }
}
