package com.nordelix.radioonline;

public final class R {
    private R() {}

    public static final class bool {
        public static int is_tv_build = 2130903042;

        private bool() {}
    }

    public static final class color {
        public static int black = 2130968609;
        public static int radio_blue = 2130968716;
        public static int splash_background = 2130968723;
        public static int tv_dark_background = 2130968732;
        public static int white = 2130968733;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131099774;
        public static int ic_launcher_foreground = 2131099775;
        public static int ic_notification_pause = 2131099776;
        public static int ic_notification_play = 2131099777;
        public static int ic_notification_radio = 2131099778;
        public static int ic_notification_stop = 2131099779;
        public static int splash_logo = 2131099885;
        public static int splash_window = 2131099886;
        public static int tv_banner = 2131099890;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int close = 2131623972;
        public static int external_link_message = 2131624028;
        public static int external_link_title = 2131624029;
        public static int network_error_message = 2131624066;
        public static int network_error_title = 2131624067;
        public static int open_cached_page = 2131624068;
        public static int retry = 2131624069;
        public static int start_url = 2131624071;

        private string() {}
    }

    public static final class style {
        public static int Theme_РадиоОнлайн = 2131689764;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;

        private xml() {}
    }
}
