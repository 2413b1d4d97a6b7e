/*
 * Builds a full-screen dialog that shows the gc_about layout, whose close button dismisses it. The
 * constructor is private, so instances come only from the static factory, which always applies the
 * TransparentDialog style.
 */
package games.my.mrgs.gc;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

public class GCAboutDialog extends AppCompatDialog {

    private GCAboutDialog(@NonNull final Context context, final int style) {
        super(context, style);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // The flags go on the dialog's own window, because a dialog has a separate window whose
        // system bars would otherwise appear over the activity's immersive mode.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    static Dialog createLogoutDialog(final Context context) {
        final GCAboutDialog dialog = new GCAboutDialog(context, R.style.TransparentDialog);
        // The layout is inflated with a null parent, so it has no layout parent until
        // setContentView attaches it to the dialog.
        final View root = View.inflate(context, R.layout.gc_about, null);
        root.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(root);
        return dialog;
    }
}
