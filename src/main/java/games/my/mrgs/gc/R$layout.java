package games.my.mrgs.gc;

/**
 * Layout resource identifiers. gc_dialog must contain accept, reject and close_button.
 */
public abstract class R$layout {
	public static int gc_about=2131558658;
	public static int gc_dialog=2131558659;
	public static int gc_layout=2131558660;
	public static int gcslider_avatar=2131558661;
	public static int gcslider_item=2131558662;
}
