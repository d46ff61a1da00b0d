package com.prisalix.saidly;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 2131034137;
        public static int bg = 2131034146;
        public static int key = 2131034209;
        public static int key_pressed = 2131034210;
        public static int listening = 2131034211;
        public static int muted = 2131034866;
        public static int nav_tint = 2131034867;
        public static int panel = 2131034870;
        public static int text = 2131034891;
    }

    public static final class drawable {
        private drawable() {}

        public static int card_bg = 2131165313;
        public static int check_bg = 2131165314;
        public static int check_bg_on = 2131165315;
        public static int dot = 2131165321;
        public static int ic_book = 2131165323;
        public static int ic_home = 2131165332;
        public static int ic_launcher_foreground = 2131165334;
        public static int ic_mic = 2131165338;
        public static int ic_rules = 2131165343;
        public static int ic_settings = 2131165345;
        public static int mic_bg = 2131165368;
        public static int pill_bg = 2131165420;
        public static int pill_bg_done = 2131165421;
        public static int pill_bg_listening = 2131165422;
        public static int pill_bg_working = 2131165423;
    }

    public static final class id {
        private id() {}

        public static int acct_text = 2131230768;
        public static int check = 2131230818;
        public static int chev = 2131230821;
        public static int connect = 2131230831;
        public static int diag = 2131230854;
        public static int dict_save = 2131230856;
        public static int dict_status = 2131230857;
        public static int dictionary = 2131230858;
        public static int email = 2131230879;
        public static int forgot = 2131230903;
        public static int icon = 2131230919;
        public static int instr_save = 2131230927;
        public static int instructions = 2131230928;
        public static int label = 2131230935;
        public static int nav = 2131231005;
        public static int nav_dictionary = 2131231006;
        public static int nav_home = 2131231007;
        public static int nav_rules = 2131231008;
        public static int nav_settings = 2131231009;
        public static int page_dictionary = 2131231043;
        public static int page_home = 2131231044;
        public static int page_rules = 2131231045;
        public static int page_settings = 2131231046;
        public static int pages = 2131231047;
        public static int password = 2131231053;
        public static int pill = 2131231059;
        public static int root = 2131231075;
        public static int row_access = 2131231077;
        public static int row_battery = 2131231078;
        public static int row_mic = 2131231080;
        public static int row_overlay = 2131231081;
        public static int row_signin = 2131231082;
        public static int rule_add = 2131231083;
        public static int rule_list = 2131231084;
        public static int rule_say = 2131231085;
        public static int rule_write = 2131231086;
        public static int rules_status = 2131231087;
        public static int start = 2131231133;
        public static int status_dot = 2131231139;
        public static int status_text = 2131231140;
        public static int status_title = 2131231141;
        public static int sub = 2131231144;
        public static int title = 2131231178;
        public static int update = 2131231200;
        public static int version = 2131231202;
        public static int wave = 2131231210;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int bubble = 2131427357;
        public static int page_dictionary = 2131427433;
        public static int page_home = 2131427434;
        public static int page_rules = 2131427435;
        public static int page_settings = 2131427436;
        public static int row_check = 2131427437;
    }

    public static final class menu {
        private menu() {}

        public static int nav = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
    }

    public static final class string {
        private string() {}

        public static int accessibility_description = 2131755035;
        public static int app_name = 2131755037;
        public static int notif_channel = 2131755164;
        public static int notif_text = 2131755165;
    }

    public static final class style {
        private style() {}

        public static int Theme_Saidly = 2131821172;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility = 2131951616;
        public static int file_paths = 2131951617;
    }
}
