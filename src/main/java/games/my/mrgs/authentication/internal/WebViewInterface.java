package games.my.mrgs.authentication.internal;

/** Whatever shows a dialog; closed by its controller once the dialog has a result. */
public interface WebViewInterface {
    void dismiss();
}
