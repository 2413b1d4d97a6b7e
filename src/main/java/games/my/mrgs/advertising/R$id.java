package games.my.mrgs.advertising;

/**
 * View ids used by the advertising screens. They are mutable statics, not compile-time constants.
 */
public abstract class R$id {

    public static int mute_button = 0x7f0a035b;
    public static int progress_bar = 0x7f0a037b;
    public static int image = 0x7f0a0197;
    public static int image_container = 0x7f0a0199;
    public static int close_progress = 0x7f0a00cf;
    public static int close_button = 0x7f0a00cd;
    public static int webview = 0x7f0a03ef;
    public static int video = 0x7f0a03e4;

}
