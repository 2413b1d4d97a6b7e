package games.my.mrgs;

import android.os.Bundle;

import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.utils.DeviceUtils;

import java.util.Set;

public abstract class MRGSSocial {

    /**
     * Social login event.
     *
     * @param socialNetworkCode Code of social network
     */
    public static void onLogin(String socialNetworkCode) {
        MRGSLog.function(true);

        // Each social event is a map with the action under "GET" and the payload under "POST",
        // passed to the transfer manager's sending buffer.
        MRGSMap data = new MRGSMap();
        data.put("social", socialNetworkCode);
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "socialLogin"));
        request.put("POST", data);
        MRGSTransferManager.addToSendingBuffer(request);
        MRGSLog.v("Social login_fragment event has successfully sent");
    }

    /**
     * Social invite event.
     *
     * @param socialNetworkCode Code of social network
     * @param invitedFriends    Number of friends invited
     */
    public static void onInvite(String socialNetworkCode, int invitedFriends) {
        MRGSLog.function(true);

        MRGSMap data = new MRGSMap();
        data.put("social", socialNetworkCode);
        // The invite count is sent as given, with no range check.
        data.put("invitedCount", invitedFriends);
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "socialInvite"));
        request.put("POST", data);
        MRGSTransferManager.addToSendingBuffer(request);
        MRGSLog.v("Social invite event has successfully sent");
    }

    /**
     * Updating friends list.
     *
     * @param socialNetworkCode Code of social network
     * @param friendsNumber     Number of friends
     * @param friendsList       Extra values added to the event (optional)
     */
    public static void setFriends(String socialNetworkCode, int friendsNumber, Bundle friendsList) {
        MRGSLog.function(true);

        MRGSMap data = new MRGSMap();
        data.put("social", socialNetworkCode);
        data.put("count", friendsNumber);

        // Bundle entries are copied after "social" and "count", so a bundle key with either name
        // replaces that value. A null bundle sends only those two fields.
        if (friendsList != null) {
            Set<String> keys = friendsList.keySet();
            for (String key : keys) {
                data.put(key, friendsList.get(key));
            }
        }

        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "socialFriends"));
        request.put("POST", data);
        MRGSTransferManager.addToSendingBuffer(request);
        MRGSLog.v("Social friends has successfully sent");
    }

    /**
     * Saving user data from social network.
     *
     * @param userInfo Data in the following format
     *                 userInfo['name']      : (string) User name
     *                 userInfo['nick']      : (string) Nick
     *                 userInfo['gender']    : (string) Gender
     *                 userInfo['birthDate'] : (string) Date of birth
     *                 userInfo['avatarUrl'] : (string) Url of thumbnail
     *                 The values above are skipped when anonymization is enabled.
     *                 userInfo['social']         : (string) Social network code
     *                 userInfo['userId']         : (string) User ID
     *                 userInfo['accessToken']    : (string) Access token
     *                 userInfo['tokenSecret']    : (string) Token secret
     *                 userInfo['expirationDate'] : (long) Date of expiry for token
     */
    public static void setUserInfo(Bundle userInfo) {
        // userInfo must be non-null, because every branch reads from it.
        MRGSLog.function(true);

        MRGSMap data = new MRGSMap();

        // With anonymization on, the name, nick, gender, birth date and avatar are dropped. The
        // network code, user id and token fields are still sent.
        if (!DeviceUtils.isAnonymizationEnabled) {
            // Each key is sent with a "social" prefix, for example name -> socialName.
            if (userInfo.containsKey("name"))
                data.put("socialName", userInfo.getString("name"));
            if (userInfo.containsKey("nick"))
                data.put("socialNick", userInfo.getString("nick"));
            if (userInfo.containsKey("gender"))
                data.put("socialGender", userInfo.getString("gender"));
            if (userInfo.containsKey("birthDate"))
                data.put("socialBirthDate", userInfo.getString("birthDate"));
            if (userInfo.containsKey("avatarUrl"))
                data.put("socialAvatarUrl", userInfo.getString("avatarUrl"));
        }
        if (userInfo.containsKey("social"))
            data.put("social", userInfo.getString("social"));
        if (userInfo.containsKey("userId"))
            data.put("socialUserId", userInfo.getString("userId"));
        if (userInfo.containsKey("accessToken"))
            data.put("socialAccessToken", userInfo.getString("accessToken"));
        if (userInfo.containsKey("tokenSecret"))
            data.put("socialTokenSecret", userInfo.getString("tokenSecret"));
        // Bundle.getLong returns 0 when the stored value is not a long.
        if (userInfo.containsKey("expirationDate"))
            data.put("socialExpirationDate", userInfo.getLong("expirationDate"));

        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "socialUser"));
        request.put("POST", data);
        MRGSTransferManager.addToSendingBuffer(request);
        MRGSLog.v("Social user info has been sent");
    }

}
