/*
 * Shows the showcase screen and drives its list through the showcase singleton. onCreate fills in
 * the title and sets up a horizontal list with placeholders. It then registers the activity as a
 * load delegate and asks for content. The first onAdvertisingLoaded swaps in a CampaignAdapter
 * over that roller and keeps the roller for clicks and for onDestroy. onStart and onStop pass
 * through to the adapter once it exists. onDestroy unregisters the delegate and, only when the
 * activity is finishing, saves the roller id to history and calls onShowCompleted.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.CampaignAdapter;
import games.my.mrgs.showcase.internal.data.DataSource;
import games.my.mrgs.showcase.internal.data.PlaceholderAdapter;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.utils.AdsUtils;

import java.util.List;

/**
 * The showcase screen: the title image (unless the remote config hides the header), a close
 * button, and a horizontal list of the roller's campaigns. Placeholders stand in the list until
 * the roller is loaded. A click on a campaign opens its link; closing the screen marks the roller
 * seen and tells the showcase.
 */
public class ShowcaseActivity extends Activity implements MRGSShowcaseImpl.LoadDelegate {
    /**
     * The singleton cast to its implementation, set in onCreate; showTitle, onAdvertisingLoaded
     * and onDestroy all rely on it being set there.
     */
    private MRGSShowcaseImpl showcase;
    private RecyclerView list;
    /**
     * Null until the first roller arrives; it also serves as the flag that turns later load
     * notices into no-ops and guards onStart and onStop.
     */
    private CampaignAdapter adapter;
    /**
     * Kept so openCampaign indexes the same campaign list the adapter was built from, and so
     * onDestroy knows which roller was shown; it stays null if nothing loaded.
     */
    private RollerAds rollerAds;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ShowcaseActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrgs_showcase);
        showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();
        showTitle(findViewById(R.id.mrgs_showcase_title));
        findViewById(R.id.mrgs_showcase_close).setOnClickListener(v -> finish());
        list = findViewById(R.id.mrgs_showcase_list);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(new PlaceholderAdapter());
        // Registered before loadContent is called, so a result delivered during that call still
        // has a delegate to reach.
        showcase.addLoadDelegate(this);
        showcase.loadContent(false);
    }

    private void showTitle(ImageView title) {
        ShowcaseConfig config = showcase.getConfig();
        // A config that hides the header wins over a loaded title bitmap; with no config the
        // bitmap decides, and a null result from either path hides the view.
        Bitmap bitmap = config != null && config.shouldHideHeader() ? null : showcase.getTitleBitmap();
        if (bitmap != null) {
            title.setImageBitmap(bitmap);
        } else {
            title.setVisibility(View.GONE);
        }
    }

    /** The first roller loaded replaces the placeholders; later notices of a load are ignored. */
    @Override
    public void onAdvertisingLoaded(RollerAds rollerAds) {
        if (adapter != null) {
            return;
        }
        this.rollerAds = rollerAds;
        adapter = new CampaignAdapter(this, new DataSource(rollerAds, AdsUtils.getCacheDir(this)), showcase.isDebugModeEnabled());
        adapter.setItemClickListener((view, position) -> openCampaign(position));
        list.setAdapter(adapter);
    }

    @Override
    public void onAdvertisingLoadingError() {
        MRGSLog.d("MRGSShowcase couldn't load the content, the placeholders stay");
    }

    private void openCampaign(int position) {
        List<Campaign> campaigns = rollerAds.getCampaigns();
        // NO_POSITION: the campaign was removed from the list since it was bound
        if (position < 0 || position >= campaigns.size()) {
            return;
        }
        Campaign campaign = campaigns.get(position);
        // The campaign is recorded in history before the link is opened, so it is saved even when
        // no app can open the link.
        HistoryManager.getInstance().saveCampaign(campaign);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getLink())));
        } catch (ActivityNotFoundException e) {
            MRGSLog.error("MRGSShowcase no app opens " + campaign.getLink(), e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart can run before any roller has loaded, so the adapter may still be null.
        if (adapter != null) {
            adapter.onStart();
        }
    }

    @Override
    protected void onStop() {
        if (adapter != null) {
            adapter.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregistered on every destroy, including a recreation, so the old instance gets no
        // further callbacks.
        showcase.removeLoadDelegate(this);
        // A destroy that is not finishing, such as a configuration change, neither marks the
        // roller seen nor ends the show.
        if (isFinishing()) {
            if (rollerAds != null) {
                HistoryManager.getInstance().saveRoller(rollerAds.getId());
            }
            showcase.onShowCompleted();
        }
        super.onDestroy();
    }
}
