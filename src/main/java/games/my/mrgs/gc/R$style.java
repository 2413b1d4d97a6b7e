package games.my.mrgs.gc;

/**
 * Dialog style used by the logout confirmation dialog.
 */
public abstract class R$style {
	public static int TransparentDialog=2131952004;
}
