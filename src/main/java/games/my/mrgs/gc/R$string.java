package games.my.mrgs.gc;

/**
 * String resource identifiers. Day, month and year each have three forms, for a single count, a
 * few and many.
 */
public abstract class R$string {
	public static int ago=2131886114;
	public static int already_in_game=2131886115;
	public static int day=2131886250;
	public static int days=2131886251;
	public static int days_many=2131886252;
	public static int installed_game=2131886370;
	public static int last_login=2131886375;
	public static int month=2131886454;
	public static int months=2131886455;
	public static int months_many=2131886456;
	public static int new_game=2131886476;
	public static int today=2131886558;
	public static int year=2131886728;
	public static int years=2131886729;
	public static int years_many=2131886730;
}
