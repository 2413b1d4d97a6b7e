package games.my.mrgs.gc;

/**
 * Drawable resource identifiers for the login and logout icons.
 */
public abstract class R$drawable {
	public static int ico_login=2131231221;
	public static int ico_logout=2131231222;
}
