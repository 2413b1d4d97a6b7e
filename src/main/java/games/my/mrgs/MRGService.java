package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.bus.CoreDispatcher;
import games.my.mrgs.internal.bus.data.PaymentSource;
import games.my.mrgs.internal.bus.data.ValidatedPurchase;
import games.my.mrgs.metrics.MetricsCenter;

import org.json.JSONException;
import org.json.JSONObject;

import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The SDK's entry point. The app context is known from process start (MRGSInitProvider); the SDK
 * itself starts with {@link #service}.
 */
public abstract class MRGService {

    @NonNull
    public static MRGService getInstance() {
        return MRGServiceImpl.getInstance();
    }

    public static Context getAppContext() {
        return MRGServiceImpl.getInstance().getContext();
    }

    /**
     * Starts the SDK.
     *
     * @param context      any context of the app
     * @param params       the SDK settings
     * @param settings     per-module settings sections (section name to JSONObject), may be empty
     * @param moduleParams per-module settings objects, keyed by their class for the modules
     */
    public static void service(@NonNull Context context, @NonNull MRGServiceParams params,
                               @NonNull Map<String, Object> settings, MRGSModuleParams... moduleParams) {
        MRGServiceImpl.getInstance().init(context, params, settings, moduleParams);
    }

    /**
     * Starts the SDK from the app's settings file (an asset): the MRGServiceParams JSON layout
     * plus a section (JSON object) per module. A file that can't be read is logged and the SDK
     * stays off.
     */
    public static void service(@NonNull Context context, @NonNull String settingsAsset) {
        try (InputStream in = context.getAssets().open(settingsAsset)) {
            JSONObject json = new JSONObject(MRGSStreamUtils.streamToString(in));
            Map<String, Object> settings = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                settings.put(key, json.get(key));
            }
            service(context, MRGServiceParams.from(json), settings);
        } catch (IOException | JSONException e) {
            MRGSLog.error("MRGService can't read its settings " + settingsAsset, e);
        }
    }

    public abstract boolean isInitialized();

    @Nullable
    public abstract Activity getCurrentActivity();

    /** Server time in Unix seconds (device time corrected by the last server answer). */
    public abstract int getServerTime();

    /**
     * Reports a store purchase to the back end. A Google Play purchase is validated by the server
     * at once and a valid one is passed on to the SDK's listeners; other stores' purchases go with
     * the next batch; a custom purchase goes out as a custom purchase event.
     */
    public void sendPurchaseEvent(@NonNull MRGSPurchaseEvent event) {
        if (event instanceof MRGSPurchaseEvent.GooglePurchaseEventV3) {
            final MRGSPurchaseEvent.GooglePurchaseEventV3 google = (MRGSPurchaseEvent.GooglePurchaseEventV3) event;
            TransferManager.getClient().newCall(google.toHttpRequest()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MRGSLog.error("Purchase validation failed", e);
                }

                @Override
                public void onResponse(Call call, HttpResponse response) {
                    if (!response.isSuccessful() || response.body() == null) {
                        MRGSLog.error("Purchase validation failed: " + response.code() + " " + response.message());
                        return;
                    }
                    try {
                        JSONObject purchase = new JSONObject(google.purchaseData);
                        JSONObject answer = new JSONObject(response.body()).getJSONObject("response");
                        CoreDispatcher.INSTANCE.dispatchValidatedPurchase(new ValidatedPurchase(PaymentSource.GOOGLE,
                                purchase.optString("orderId"), purchase.optString("purchaseToken"), answer.toString()));
                    } catch (JSONException | RuntimeException e) {
                        MRGSLog.error("Purchase validation answer can't be read", e);
                    }
                }
            });
        } else if (event instanceof MRGSPurchaseEvent.CustomPurchaseEvent) {
            MetricsCenter.getInstance().addPurchaseEvent(((MRGSPurchaseEvent.CustomPurchaseEvent) event).getRevenue(), null);
        } else {
            MRGSTransferManager.addToSendingBuffer(event.toRequest());
        }
    }
}
