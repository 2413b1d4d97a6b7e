package games.my.mrgs.advertising;

/**
 * Drawable resource ids used by the advertising views. The fields are static but not final.
 */
public abstract class R$drawable {

    public static int ic_close_back = 0x7f0801eb;
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static int ic_banner_sound_off = 0x7f0801e3;
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static int ic_banner_sound_on = 0x7f0801e4;
    public static int ic_banner_close = 0x7f0801e2;

}
