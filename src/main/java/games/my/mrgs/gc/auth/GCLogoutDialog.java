/*
 * Builds a confirm-logout dialog from the gc_dialog layout and sends its three controls to a
 * listener. The accept button calls onUserAcceptedLogout, while both the reject button and the
 * close image call onUserRejectedLogout.
 */
package games.my.mrgs.gc.auth;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;

import games.my.mrgs.gc.R;

@SuppressWarnings("unused")
public abstract class GCLogoutDialog {

    /**
     * The layout must contain accept, reject and close_button views. The click handlers only call
     * the listener and never dismiss, so the dialog stays open until the caller closes the
     * returned Dialog.
     */
    public static Dialog createLogoutDialog(Context context, final LogoutListener listener) {
        View layout = View.inflate(context, R.layout.gc_dialog, null);
        final Button accept	= (Button) layout.findViewById(R.id.accept);
        final Button reject	= (Button) layout.findViewById(R.id.reject);
        final ImageView close = (ImageView) layout.findViewById(R.id.close_button);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUserAcceptedLogout();
            }
        });

        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUserRejectedLogout();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUserRejectedLogout();
            }
        });

        // Uses the TransparentDialog style; the dialog is returned without being shown.
        AppCompatDialog customDialog = new AppCompatDialog(context, R.style.TransparentDialog);
        customDialog.setContentView(layout);
        return customDialog;
    }

    public interface LogoutListener {

        void onUserAcceptedLogout();

        void onUserRejectedLogout();
    }

}
