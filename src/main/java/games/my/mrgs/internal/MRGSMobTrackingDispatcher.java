/*
 * Static entry points for mobile-tracking events. Each dispatch method only calls
 * getMobTrackingBridge and does not use its own arguments. getMobTrackingBridge asks the
 * MRGServiceImpl singleton for the bridge, discards that result and returns null.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGService;

import java.util.List;

public abstract class MRGSMobTrackingDispatcher
{
    /**
     * The cast requires MRGService.getInstance to be an MRGServiceImpl; any other type throws
     * ClassCastException.
     */
    public static MobTrackingBridge getMobTrackingBridge()
    {
        ((MRGServiceImpl) MRGService.getInstance()).getMobTrackingBridge();
        return null;
    }

    public static void dispatchMetricEvent(int metric, int grType, int grSubType, int value)
    {
        getMobTrackingBridge();
    }

    public static void dispatchMetricEvent(String groupName, int grType, int grSubType, int value)
    {
        getMobTrackingBridge();
    }

    public static void dispatchPurchase(String sku, String amount, String currency)
    {
        getMobTrackingBridge();
    }

    public static void dispatchUserId(String userId)
    {
        getMobTrackingBridge();
    }

    public static void dispatchBroadcastReceiverResult(Context context, Intent intent)
    {
        getMobTrackingBridge();
    }

    public static void dispatchPurchaseUpdated(int result, List list)
    {
        getMobTrackingBridge();
    }
}
