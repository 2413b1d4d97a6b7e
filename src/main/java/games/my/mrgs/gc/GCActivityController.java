/*
 * Drives the campaign screen behind GCActivity. It builds a paged slider of campaign items and a
 * smaller avatar strip over one shared GCDataModel, keeps the two lists in step, and puts show and
 * click reports into MRGSTransferManager's sending buffer. Data goes from the game center's
 * IDataProvider into the model in onDataReceived. The model then calls back per position as images
 * load, and each callback refreshes that row. The login button switches between authorization and
 * a logout confirmation.
 */
package games.my.mrgs.gc;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.gc.auth.FacebookAuthController;
import games.my.mrgs.gc.auth.GCLogoutDialog;
import games.my.mrgs.gc.auth.IGCAuthController;
import games.my.mrgs.gc.data.GCDataModel;
import games.my.mrgs.gc.data.IDataProvider;
import games.my.mrgs.gc.data.StorageManager;
import games.my.mrgs.gc.recycler.GCAvatarListLayoutManager;
import games.my.mrgs.gc.recycler.GCItemSnapHelper;
import games.my.mrgs.gc.recycler.GCItemsHorizontalDecorator;
import games.my.mrgs.gc.recycler.GCItemsPagerSnapHelper;
import games.my.mrgs.gc.recycler.GCItemsVerticalDecorator;
import games.my.mrgs.gc.requests.GCCampaignBeginRequest;
import games.my.mrgs.gc.requests.GCCampaignCompleteRequest;
import games.my.mrgs.gc.requests.GCClickAction;
import games.my.mrgs.gc.requests.GCShowRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.lang.ref.WeakReference;

public class GCActivityController implements GCDataModel.GCDataReceiver,
        IDataProvider.IDataReceiver,
        IGCAuthController.IAuthResult,
        GCLogoutDialog.LogoutListener,
        GCItemSnapHelper.OnSnapListener,
        GCSliderAdapter.OnItemClickListener,
        GCAvatarListAdapter.OnItemClickListener {
    /**
     * Adapters and RecyclerViews sit in Optionals that stay empty until onViewCreated receives the
     * matching view id.
     */
    private Optional sliderAdapter = Optional.empty();
    private Optional avatarAdapter = Optional.empty();
    private Optional itemList = Optional.empty();
    private Optional avatarList = Optional.empty();
    /**
     * Slider positions already reported as shown, which stops a campaign's begin/complete pair
     * from being sent twice. It is cleared after authorization so the new session reports again.
     */
    private final SparseBooleanArray showed = new SparseBooleanArray();
    private GCAvatarListLayoutManager avatarLayoutManager;


    /**
     * Holds the dialog shown most recently, either the about dialog or the logout dialog; the
     * logout callbacks dismiss through this field.
     */
    private Optional logoutDialog;
    private FacebookAuthController facebookAuth;

    private IDataProvider campaignProvider;
    private GCDataModel model;
    private int orientation;
    /**
     * The game center id reported most recently; it starts empty, so the first non-empty id is
     * always sent.
     */
    private String gcid = "";
    /**
     * Held weakly so listeners do not keep a finished activity alive; each use null-checks get().
     */
    private WeakReference activity;

    GCDataModel.GCDataParams params = new GCDataModel.GCDataParams();
    private RecyclerScrollSync scrollListener = new RecyclerScrollSync();

    /**
     * Returns false, leaving everything unset, when no MRGSGameCenter instance exists. Each size
     * is a dp value times the screen density, truncated: at density 2.0 an avatar is 88 px and an
     * item is 592 by 508 px.
     */
    public boolean onCreate(final Bundle savedInstanceState, GCActivity activity) {

        if (MRGSGameCenter.getInstance() == null) {
            return false;
        }

        params.avatarWidth = (int) (44 * activity.getResources().getDisplayMetrics().density);
        params.avatarHeight = (int) (44 * activity.getResources().getDisplayMetrics().density);
        params.itemWidth = (int) (296 * activity.getResources().getDisplayMetrics().density);
        params.itemHeight = (int) (254 * activity.getResources().getDisplayMetrics().density);
        params.bonusWidth = (int) (14 * activity.getResources().getDisplayMetrics().density);
        params.bonusHeight = (int) (14 * activity.getResources().getDisplayMetrics().density);


        this.activity = new WeakReference(activity);

        final StorageManager storage = new StorageManager(activity);
        campaignProvider = MRGSGameCenter.getInstance().getDataProvider();
        // The model gets this controller as its receiver, so its per-position load events arrive
        // in the callbacks below.
        model = new GCDataModel(storage, params, this);

        facebookAuth = new FacebookAuthController(activity);
        return true;
    }

    /**
     * Dispatches on the view id and ignores unknown ids. The slider and avatar list read
     * orientation, so setOrientation must already have run.
     */
    public void onViewCreated(View view, int id) {
        if (R.id.slider_view == id) {
            initSlider((RecyclerView) view);
        }
        if (R.id.avatar_view == id) {
            initAvatarList((RecyclerView) view);
        }
        if (R.id.root_layout == id) {
            initBackground(view);
        }
        if (R.id.navbar == id) {
            initNavbar(view);
        }
        if (R.id.close_button == id) {
            initCloseButton(view);
        }
        if (R.id.info_button == id) {
            initInfoButton(view);
        }
        if (R.id.logout_button == id) {
            initLoginButton(view);
        }
    }

    private void initBackground(View view) {
    }

    private void initNavbar(View view) {
    }

    private void initCloseButton(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity com = (Activity) activity.get();
                if (com != null) {
                    com.finish();
                }
            }
        });
    }

    private void initInfoButton(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final GCActivity com = (GCActivity) activity.get();
                if (com != null) {
                    // Each click creates a fresh about dialog and stores it in logoutDialog,
                    // replacing any earlier reference.
                    logoutDialog = Optional.of(GCAboutDialog.createLogoutDialog(com));
                    ((Dialog) logoutDialog.get()).show();
                }
            }
        });
    }

    private void initLoginButton(final View loginButton) {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored credentials decide the action: any credential means logout, none means
                // login.
                if (MRGSGameCenter.getInstance().getCredentials().hasAny()) {
                    logout();
                } else {
                    login();
                }
                // Logout only opens a dialog here, and login reports through callbacks, so the
                // result callbacks refresh the icon a second time.
                updateLoginButtonState(loginButton);
            }
        });

        updateLoginButtonState(loginButton);
    }

    /**
     * Shows the logout icon while any credential is stored and the login icon otherwise; the view
     * must be an ImageView.
     */
    private void updateLoginButtonState(final View loginButton) {
        if (MRGSGameCenter.getInstance().getCredentials().hasAny()) {
            ((ImageView) loginButton).setImageResource(R.drawable.ico_logout);
        } else {
            ((ImageView) loginButton).setImageResource(R.drawable.ico_login);
        }
    }

    /**
     * Acts only once both lists exist; after that, scrollListener replays the slider's scroll
     * deltas onto the avatar list.
     */
    void synchronizeRecyclers() {
        if (itemList.isPresent() && avatarList.isPresent()) {
            RecyclerView sliderView = ((RecyclerView) itemList.get());
            RecyclerView avatarView = ((RecyclerView) avatarList.get());
            scrollListener.setDestination(avatarView);
            sliderView.addOnScrollListener(scrollListener);
        }
    }

    private void initSlider(final RecyclerView view) {
        itemList = Optional.of(view);

        int count = orientation == LinearLayoutManager.HORIZONTAL ? 10 : 15;
        float widthDensity = view.getContext().getResources().getDisplayMetrics().density;
        float heightDensity = view.getContext().getResources().getDisplayMetrics().density;
        sliderAdapter = Optional.of(new GCSliderAdapter(model, this, count));
        // The direction follows orientation: a landscape screen gets a horizontal slider and a
        // portrait screen a vertical one.
        view.setLayoutManager(new LinearLayoutManager(view.getContext(), orientation == LinearLayoutManager.HORIZONTAL ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false));
        view.setAdapter((RecyclerView.Adapter) sliderAdapter.get());
        // The snap helper reports the page it settles on to onSnapToPosition, which marks that
        // page shown and moves the avatar list.
        GCItemsPagerSnapHelper pagerSnapHelper = new GCItemsPagerSnapHelper(this);
        pagerSnapHelper.attachToRecyclerView(view);
    }

    private void initAvatarList(final RecyclerView view) {
        avatarList = Optional.of(view);

        // The decorations space 44 dp avatars 5 dp apart; at density 2.0 that is 88 px and 10 px.
        int width = ((int) (44 * view.getContext().getResources().getDisplayMetrics().density));
        int margin = ((int) (5 * view.getContext().getResources().getDisplayMetrics().density));
        avatarAdapter = Optional.of(new GCAvatarListAdapter(model, this));
        // The layout manager is kept in a field so the scroll listener can switch its scrolling
        // flag.
        view.setLayoutManager((avatarLayoutManager = new GCAvatarListLayoutManager(view.getContext(), orientation == LinearLayoutManager.HORIZONTAL ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false)));
        view.setAdapter((RecyclerView.Adapter) avatarAdapter.get());

        if (orientation == LinearLayoutManager.HORIZONTAL) {
            view.addItemDecoration(new GCItemsHorizontalDecorator(width, margin));
        } else {
            view.addItemDecoration(new GCItemsVerticalDecorator(width, margin));
        }
    }

    public void onStart() {
        campaignProvider.subscribe(this);
        // Subscribes before loading so that the result reaches onDataReceived.
        campaignProvider.loadData(true);
    }

    public void onStop() {
        campaignProvider.unsubscribe(this);
    }

    public void onDestroy() {
    }

    /**
     * Maps an ActivityInfo orientation to a LinearLayoutManager direction. Both landscape values
     * give HORIZONTAL; anything else, including UNSPECIFIED, gives VERTICAL.
     */
    public void setOrientation(int value) {
        if (value == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || value == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            orientation = LinearLayoutManager.HORIZONTAL;
        } else {
            orientation = LinearLayoutManager.VERTICAL;
        }
    }


    @Override
    public void onSnapToPosition(int position) {
        // Reports the snapped page as shown, then scrolls the avatar list to the same index, since
        // both lists index the same model positions.
        sendInfoCampaignShowed(position);
        ((RecyclerView) avatarList.get()).smoothScrollToPosition(position);
    }

    @Override
    public void onAvatarLoadedAtPosition(int position) {
        // Each load event refreshes that position in both adapters and skips any adapter not yet
        // created.
        if (avatarAdapter.isPresent()) ((GCAvatarListAdapter) avatarAdapter.get()).notifyItemChanged(position);
        if (sliderAdapter.isPresent()) ((GCSliderAdapter) sliderAdapter.get()).notifyItemChanged(position);
    }

    @Override
    public void onAvatarLoadingError(int position) {
    }

    @Override
    public void onBonusIconLoadedAtPosition(int position) {
        if (sliderAdapter.isPresent()) ((GCSliderAdapter) sliderAdapter.get()).notifyItemChanged(position);
        if (avatarAdapter.isPresent()) ((GCAvatarListAdapter) avatarAdapter.get()).notifyItemChanged(position);
    }

    @Override
    public void onBonusIconLoadingError(int position) {

    }

    @Override
    public void onItemImageLoadedAtPosition(int position) {
        if (sliderAdapter.isPresent()) ((GCSliderAdapter) sliderAdapter.get()).notifyItemChanged(position);
        if (avatarAdapter.isPresent()) ((GCAvatarListAdapter) avatarAdapter.get()).notifyItemChanged(position);
    }

    @Override
    public void onItemImageLoadingError(int position) {

    }

    @Override
    public void onDataUpdated() {
        if (avatarAdapter.isPresent()) ((GCAvatarListAdapter) avatarAdapter.get()).notifyDataSetChanged();
        if (sliderAdapter.isPresent()) ((GCSliderAdapter) sliderAdapter.get()).notifyDataSetChanged();
    }

    @Override
    public void onDataReceived(boolean success) {
        // Runs whatever the success flag says. The model is refreshed from the provider, then the
        // game center id is reported. If there are items, position 0 is also reported, since the
        // first page is visible without any snap.
        model.update(campaignProvider);
        sendInfoGCshowed(model.getGcId());
        if (model.getItemsCount() > 0) {
            sendInfoCampaignShowed(0);
        }
    }


    private void sendInfoGCshowed(final  String gc) {
        // Sends a show request only for a non-empty id that differs from the last one sent.
        // Receiving id A twice sends one request; id B then sends a second.
        if (!MRGSStringUtils.isEmpty(gc) && !gc.equals(gcid)) {
            gcid = gc;
            MRGSMap map = GCShowRequest.createRequest(gcid);
            MRGSTransferManager.addToSendingBuffer(map);
        }
    }

    private void sendInfoCampaignShowed(int position) {
        // The position is marked first, so a repeat call for it sends nothing; the begin and
        // complete requests are queued together.
        if (!showed.get(position, false)) {
            showed.put(position, true);
            String id = model.getCampaignId(position);
            MRGSMap begin = GCCampaignBeginRequest.createRequest(id);
            MRGSMap complete = GCCampaignCompleteRequest.createRequest(id);
            MRGSTransferManager.addToSendingBuffer(begin);
            MRGSTransferManager.addToSendingBuffer(complete);
        }
    }

    private void sendInfoCampaignClick(int position) {
        // Clicks are not deduplicated: each click queues one request carrying the campaign, user
        // and device ids for that position.
        String id = model.getCampaignId(position);
        String userId = model.getUserId(position);
        String deviceId = model.getDeviceId(position);
        MRGSTransferManager.addToSendingBuffer(GCClickAction.createRequest(id, userId, deviceId));
    }


    private void login() {
        // The result comes back through onAuthorized or onAuthFailed on this controller.
        facebookAuth.authorize(this);
    }

    private void logout() {
        GCActivity logoutActivity = (GCActivity) activity.get();
        if (logoutActivity != null) {
            logoutDialog = Optional.of(GCLogoutDialog.createLogoutDialog(logoutActivity, this));
            ((Dialog) logoutDialog.get()).show();
        }
    }

    @Override
    public void onAuthorized(String token) {
        MRGSGameCenter.getInstance().getCredentials().setToken(token);
        MRGSGameCenter.getInstance().getCredentials().setSocial("facebook");
        MRGSGameCenter.getInstance().getCredentials().save();
        GCActivity logoutActivity = (GCActivity) activity.get();
        if (logoutActivity != null) {
            updateLoginButtonState(logoutActivity.getLoginButton());
        }
        showed.clear();
        campaignProvider.invalidate();
        campaignProvider.loadData(true);
    }

    @Override
    public void onAuthFailed() {
        GCActivity logoutActivity = (GCActivity) activity.get();
        if (logoutActivity != null) {
            updateLoginButtonState(logoutActivity.getLoginButton());
        }
    }

    @Override
    public void onUserAcceptedLogout() {
        // The dialog is dismissed first. The controller then signs out of the auth controller and
        // resets stored credentials before refreshing the icon, so the icon reflects the reset
        // state.
        if (logoutDialog.isPresent()) {
            ((Dialog) logoutDialog.get()).dismiss();
        }
        facebookAuth.logout();
        MRGSGameCenter.getInstance().getCredentials().reset();
        GCActivity logoutActivity = (GCActivity) activity.get();
        if (logoutActivity != null) {
            updateLoginButtonState(logoutActivity.getLoginButton());
        }
    }

    @Override
    public void onUserRejectedLogout() {
        if (logoutDialog.isPresent()) {
            ((Dialog) logoutDialog.get()).dismiss();
        }
    }

    // Mirrors slider scrolling onto the avatar list, scaled by the ratio of their item sizes.
    class RecyclerScrollSync extends RecyclerView.OnScrollListener {

        private RecyclerView destination;
        /**
         * Stays 0 until a ratio below 1 has been measured, so until then the destination does not
         * move. A ratio of 1 or more keeps the previous value.
         */
        private float multiplier = 0;
        private boolean multiplierIsSet = false;

        public void setDestination(RecyclerView destination) {
            this.destination = destination;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Tells the avatar layout manager whether the slider is being dragged or flung; any
            // non-idle state counts as scrolling.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                avatarLayoutManager.setScrolling(false);
            } else {
                avatarLayoutManager.setScrolling(true);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Compares the sizes of the first attached children along the scroll axis. A 592 px
            // slider item against an 88 px avatar gives about 0.149, so a dx of 100 moves the
            // avatars 14 px after truncation.
            View current = recyclerView.getLayoutManager().getChildAt(0);
            View next = destination.getLayoutManager().getChildAt(0);

            if (current != null && next != null) {
                if (orientation == LinearLayoutManager.HORIZONTAL) {
                    float currentSize = current.getWidth();
                    float nextSize = next.getWidth();
                    float ratio = nextSize / currentSize;
                    multiplier = ratio < 1 ? ratio : multiplier;
                } else {
                    float currentSize = current.getHeight();
                    float nextSize = next.getHeight();
                    float ratio = nextSize / currentSize;
                    multiplier = ratio < 1 ? ratio : multiplier;
                }
            }
            if (destination != null) {
                float w = multiplier * dx;
                float h = multiplier * dy;
                destination.scrollBy((int) w, (int) h);
            }
        }
    }

    @Override
    public void onSliderItemClick(int position) {
        // Opens the campaign's link in whichever app handles a VIEW intent. A missing activity or
        // an empty link is logged and returns without reporting a click.
        String link = model.getLink(position);
        GCActivity activity = (GCActivity) this.activity.get();
        if (activity == null || MRGSStringUtils.isEmpty(link)) {
            MRGSLog.d("GCActivityController can not open link activity or link is null");
            return;
        }

        // The click is reported before the launch, so it is queued even if no app can open the
        // link.
        sendInfoCampaignClick(position);
        Uri uri = Uri.parse(link);
        MRGSLog.d("GCActivityController link click " + uri.toString());
        try {
            safedk_Context_startActivity(activity, new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            MRGSLog.d("GCActivityController can not open link " + uri.toString());
        }
    }

    @Override
    public void onAvatarItemClick(int position) {
        // A tap on an avatar reports that position as shown and scrolls the slider there, without
        // waiting for the slider to settle.
        Log.v("MRGSGameCenter", "onItemClick "+position);
        sendInfoCampaignShowed(position);
        ((RecyclerView) itemList.get()).smoothScrollToPosition(position);
    }

    /**
     * Writes a trace line through the imported Logger, does nothing for a null intent, and
     * otherwise calls startActivity on the given context.
     */
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
