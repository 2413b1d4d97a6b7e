package games.my.mrgs.advertising;

/**
 * Theme style ids for translucent and non-translucent advertising screens. They are mutable, not
 * constants.
 */
@SuppressWarnings("WeakerAccess")
public abstract class R$style {

    public static int TranslucentTheme = 0x7f130183;
    public static int NotTranslucentTheme = 0x7f1300e3;

}
