/*
 * Fetches a Facebook profile picture and returns it as a decoded Bitmap. execute moves the work to
 * a background thread. There, executeRequest checks connectivity, downloads the image with a GET
 * through MRGSRestClient into an in-memory buffer and decodes it. The result comes back as an
 * MRGSPair: the first slot holds the bitmap and the second holds an MRGSError. The callback is
 * invoked on that background thread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayOutputStream;

public final class AvatarRequest {

    /**
     * Full avatar URL, built once by FacebookUtils in a constructor and reused by every execute
     * call.
     */
    private final String path;

    public AvatarRequest(@NonNull String accountId, boolean gameLogin) {
        path = FacebookUtils.getAvatarUrl(accountId, gameLogin);
    }

    public AvatarRequest(@NonNull String accountId, int width, int height, boolean gameLogin) {
        path = FacebookUtils.getAvatarUrl(accountId, width, height, gameLogin);
    }

    /**
     * One callback method fires per call: an error in the pair takes precedence, then a bitmap,
     * and a pair carrying neither is reported as a decode failure.
     */
    public void execute(@NonNull MRGSAvatarCallback callback) {
        ThreadUtils.invokeInBackground(() -> {
            MRGSPair response = executeRequest();
            if (response.second != null) {
                callback.onError((MRGSError)response.second);
            } else if (response.first != null) {
                callback.onSuccess((Bitmap)response.first);
            } else {
                callback.onError(AuthErrors.apiError("Can not decode response"));
            }
        });
    }

    private MRGSPair executeRequest() {
        // A reachability of zero or below counts as offline, so no request is made.
        if (MRGSDevice.getInstance().getReachability() <= 0) {
            return new MRGSPair(null, AuthErrors.noInternetConnection());
        }

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            final MRGSRestClient client = createRequest();
            // The binary body is collected in os so it can be decoded as a whole once the request
            // finishes.
            client.setOutputStream(os);
            client.Execute(MRGSRestClient.RequestMethod.GET);
            if (client.getResponseCode() == 200) {
                byte[] data = os.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // decodeByteArray returns null when the bytes are not a decodable image, and that
                // case becomes an API error.
                if (bitmap != null) {
                    return new MRGSPair(bitmap, null);
                }

                return new MRGSPair(null, AuthErrors.apiError("Can not decode bitmap"));
            }

            return new MRGSPair(null, new MRGSError(client.getResponseCode(), client.getErrorMessage()));
        } catch (Throwable e) {
            String message = e.getMessage();
            if (MRGSStringUtils.isEmpty(message)) {
                message = "Unknown error.";
            }

            return new MRGSPair(null, AuthErrors.apiError(message));
        }
    }

    private MRGSRestClient createRequest() {
        final MRGSRestClient client = new MRGSRestClient(path);
        // Connection and socket timeouts are 5000 each, the same values GraphRequest uses.
        client.setConnectionTimeout(5000);
        client.setSocketTimeout(5000);
        return client;
    }
}
