package games.my.mrgs.gc;

/**
 * The Game Center's resource ids, kept as the app's resource table has them (pinned by
 * res/values/public_gc.xml and ids_gc.xml).
 */
public final class R {

    /**
     * Color resource identifiers for the game center views; values must match the packaged resources.
     */
    public abstract static class color {
        public static int midnight_blue=2131099918;
        public static int shiny_blue=2131099951;
    }

    /**
     * Drawable resource identifiers for the login and logout icons.
     */
    public abstract static class drawable {
        public static int ico_login=2131231221;
        public static int ico_logout=2131231222;
    }

    /**
     * View identifiers looked up in the game center layouts. A layout inflated by code must contain
     * the ids that code looks up.
     */
    public abstract static class id {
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

    /**
     * Layout resource identifiers. gc_dialog must contain accept, reject and close_button.
     */
    public abstract static class layout {
        public static int gc_about=2131558658;
        public static int gc_dialog=2131558659;
        public static int gc_layout=2131558660;
        public static int gcslider_avatar=2131558661;
        public static int gcslider_item=2131558662;
    }

    /**
     * String resource identifiers. Day, month and year each have three forms, for a single count, a
     * few and many.
     */
    public abstract static class string {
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

    /**
     * Dialog style used by the logout confirmation dialog.
     */
    public abstract static class style {
        public static int TransparentDialog=2131952004;
    }
}
