package games.my.mrgs.gc;

/**
 * View identifiers looked up in the game center layouts. A layout inflated by code must contain
 * the ids that code looks up.
 */
public abstract class R$id {
	public static int accept=2131361798;
	public static int avatar=2131361885;
	public static int avatar_view=2131361886;
	public static int background=2131361887;
	public static int bonus_button=2131361971;
	public static int close_button=2131361997;
	public static int game_description=2131362134;
	public static int game_last_login=2131362135;
	public static int game_registered=2131362136;
	public static int game_stat=2131362137;
	public static int game_status=2131362138;
	public static int game_title=2131362139;
	public static int gc_end=2131362140;
	public static int info_button=2131362204;
	public static int logout_button=2131362451;
	public static int navbar=2131362658;
	public static int rating=2131362687;
	public static int reject=2131362689;
	public static int root_layout=2131362701;
	public static int slider_view=2131362728;
	public static int spot=2131362739;
}
