package si.garratia.paywall.townnews;

public final class R {
    public static final class style {
        public static final int TownNewsDialog = 2131361820;
    }
    public static final class string {
        public static final int app_name = 2131165716;
        public static final int townnews_authentication_required = 2131166020;
        public static final int townnews_cancel = 2131166021;
        public static final int townnews_hint_password = 2131166022;
        public static final int townnews_hint_username = 2131166023;
        public static final int townnews_invalid_username_or_password = 2131166024;
        public static final int townnews_login = 2131166025;
    }
    public static final class layout {
        public static final int paywall_dialog = 2130903109;
    }
    public static final class id {
        public static final int townNewsTitle = 2131624111;
        public static final int townNewsUsername = 2131624112;
        public static final int townNewsUsernameClear = 2131624113;
        public static final int townNewsPassword = 2131624114;
        public static final int townNewsPasswordClear = 2131624115;
        public static final int townNewsLoginButton = 2131624116;
        public static final int townNewsProgress = 2131624117;
        public static final int townNewsError = 2131624118;
        public static final int townNewsCancel = 2131624119;
    }
    public static final class drawable {
        public static final int clear_text = 2130837639;
        public static final int clear_text_selected = 2130837640;
        public static final int town_news_cancel_selector = 2130837905;
        public static final int town_news_clear_image_selector = 2130837906;
        public static final int town_news_login_button_selector = 2130837907;
        public static final int town_news_text_field = 2130837908;
    }
    public static final class dimen {
        public static final int town_news_clear_text_right_padding = 2131230798;
        public static final int town_news_clear_text_top_margin = 2131230799;
        public static final int town_news_edit_text_bottom_padding = 2131230800;
        public static final int town_news_edit_text_right_padding = 2131230801;
        public static final int townnews_button_topbottom_padding = 2131230802;
        public static final int townnews_cancel_text = 2131230803;
        public static final int townnews_cancel_top_margin = 2131230804;
        public static final int townnews_error = 2131230805;
        public static final int townnews_main_padding = 2131230806;
        public static final int townnews_progress_right_margin = 2131230807;
        public static final int townnews_text = 2131230808;
        public static final int townnews_title = 2131230809;
        public static final int townnews_topbotom_margin = 2131230810;
    }
    public static final class color {
        public static final int townnews_background = 2131427432;
        public static final int townnews_button = 2131427433;
        public static final int townnews_button_selected = 2131427434;
        public static final int townnews_button_text = 2131427435;
        public static final int townnews_button_text_loading = 2131427436;
        public static final int townnews_cancel_selected = 2131427437;
        public static final int townnews_edit_text_line = 2131427438;
        public static final int townnews_error = 2131427439;
        public static final int townnews_hint_text = 2131427440;
        public static final int townnews_main_text = 2131427441;
    }
}
