package games.my.mrgs.advertising;

/**
 * Layout ids for static, playable and video ads. They are mutable statics, not compile-time
 * constants.
 */
@SuppressWarnings("WeakerAccess")
public abstract class R$layout {

    public static int static_ads = 0x7f0d018c;
    public static int playable_ads = 0x7f0d0177;
    public static int video_ads = 0x7f0d018e;

}
