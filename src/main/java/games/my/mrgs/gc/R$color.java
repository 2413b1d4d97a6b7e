package games.my.mrgs.gc;

/**
 * Color resource identifiers for the game center views; values must match the packaged resources.
 */
public abstract class R$color {
	public static int midnight_blue=2131099918;
	public static int shiny_blue=2131099951;
}
