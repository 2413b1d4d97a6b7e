/*
 * Reads the current user's permissions from the me/permissions edge and reduces the response's
 * data array to the names whose status is granted. The result and any error go directly to the
 * PermissionsCallback. That happens on the background thread where GraphRequest ran the request.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

public final class UpdatePermissions extends GraphRequest {

    public interface PermissionsCallback {
        void onSuccess(@NonNull List permissions);
        void onError(@NonNull MRGSError error);
    }

    public UpdatePermissions(@NonNull Token token) {
        super(token, "me/permissions");
    }

    public void execute(@NonNull PermissionsCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(@NonNull MRGSMap response) {
                callback.onSuccess(extractPermissionsFromResponse(response));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    @NonNull
    private List extractPermissionsFromResponse(@NonNull MRGSMap response) {
        final ArrayList permissions = new ArrayList();
        MRGSList data = (MRGSList)response.get("data");
        if (data != null) {
            for (Object permission : data) {
                MRGSMap p = (MRGSMap) permission;
                String pName = (String) p.get("permission");
                String pState = (String) p.get("status");
                if (!MRGSStringUtils.isEmpty(pState) && pState.equals("granted") && !MRGSStringUtils.isEmpty(pName)) {
                    permissions.add(pName);
                }
            }
        }

        // The granted names are logged on every successful response, including when the list is
        // empty.
        MRGSLog.vp("Facebook, permissions granted: " + permissions);
        return permissions;
    }
}
