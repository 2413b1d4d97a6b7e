package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** One dialog shown in a browser tab: its URL, and what it does with the pages the tab loads. */
public interface WebViewController {

    @NonNull
    String getUrl();

    /** Whether the URL was the dialog's redirect, which this controller has handled. */
    boolean shouldOverrideUrlLoading(String url);

    /** The dialog was closed without a redirect. */
    void dismiss();

    void saveStateToBundle(@NonNull Bundle outState);

    @Nullable
    String getCustomTabPackage();
}
