/*
 * Checks MRGServiceParams serialization. A fully set instance must survive toJson() and from()
 * unchanged, an absent automatic-payment flag must read as on, and from() must throw JSONException
 * for an empty app id, an empty secret or an unknown platform.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceParamsTest {

    @Test
    public void jsonRoundTripKeepsEverySetting() throws JSONException {
        MRGServiceParams params = MRGServiceParams.init("42", "secret", MRGSPlatform.HUAWEI);
        // every flag away from its default
        params.setDebuggable(true);
        params.setTestDevice(true);
        params.setCrashReportEnabled(true);
        params.setPushIcon("icon");
        params.setPushIconLarge("icon_large");
        params.setDeferredPushStart(true);
        params.setClearNotificationTrayEnabled(false);
        params.setUserAnonymizationEnabled(true);
        params.setBillingSubstitution("amazon");
        params.setAutomaticPaymentTracking(false);
        params.setUtmSource("utm");

        // Comparing both toString() and the re-serialized JSON catches a setting lost in either
        // toJson() or from().
        assertEquals(params.toString(), MRGServiceParams.from(params.toJson()).toString());
        assertEquals(params.toJson().toString(), MRGServiceParams.from(params.toJson()).toJson().toString());
    }

    @Test
    public void absentAutomaticPaymentTrackingStaysOn() throws JSONException {
        JSONObject json = new JSONObject().put("app_id", "42").put("app_secret", "s").put("platform", "android");
        // The JSON holds only the id, secret and platform, so the true can only come from how
        // from() handles the missing key.
        assertEquals(true, MRGServiceParams.from(json).isAutomaticPaymentTracking());
    }

    @Test
    public void fromRejectsEmptyIdEmptySecretAndUnknownPlatform() throws JSONException {
        JSONObject good = MRGServiceParams.init("42", "secret", MRGSPlatform.ANDROID).toJson();
        for (String[] bad : new String[][]{{"app_id", ""}, {"app_secret", ""}, {"platform", "windows"}}) {
            try {
                // Each case starts from a fresh copy of the valid JSON, so only one key is bad at
                // a time. fail() throws AssertionError, which the JSONException catch does not
                // swallow.
                MRGServiceParams.from(new JSONObject(good.toString()).put(bad[0], bad[1]));
                fail("accepted " + bad[0] + "=" + bad[1]);
            } catch (JSONException expected) {
                // rejected as it should be
            }
        }
    }
}
