package games.my.mrgs.advertising;

/**
 * The advertising screens' resources. The ids are pinned to these values by
 * res/values/public_ads.xml, so the compiled resource table has them too.
 */
public final class R {
    private R() {
    }

    /**
     * Drawable resource ids used by the advertising views. The fields are static but not final.
     */
    public abstract static class drawable {

        public static int ic_close_back = 0x7f0801eb;
        @SuppressWarnings({"WeakerAccess", "unused"})
        public static int ic_banner_sound_off = 0x7f0801e3;
        @SuppressWarnings({"WeakerAccess", "unused"})
        public static int ic_banner_sound_on = 0x7f0801e4;
        public static int ic_banner_close = 0x7f0801e2;

    }

    /**
     * View ids used by the advertising screens. They are mutable statics, not compile-time constants.
     */
    public abstract static class id {

        public static int mute_button = 0x7f0a035b;
        public static int progress_bar = 0x7f0a037b;
        public static int image = 0x7f0a0197;
        public static int image_container = 0x7f0a0199;
        public static int close_progress = 0x7f0a00cf;
        public static int close_button = 0x7f0a00cd;
        public static int webview = 0x7f0a03ef;
        public static int video = 0x7f0a03e4;

    }

    /**
     * Layout ids for static, playable and video ads. They are mutable statics, not compile-time
     * constants.
     */
    @SuppressWarnings("WeakerAccess")
    public abstract static class layout {

        public static int static_ads = 0x7f0d018c;
        public static int playable_ads = 0x7f0d0177;
        public static int video_ads = 0x7f0d018e;

    }

    /**
     * Theme style ids for translucent and non-translucent advertising screens. They are mutable, not
     * constants.
     */
    @SuppressWarnings("WeakerAccess")
    public abstract static class style {

        public static int TranslucentTheme = 0x7f130183;
        public static int NotTranslucentTheme = 0x7f1300e3;

    }
}
