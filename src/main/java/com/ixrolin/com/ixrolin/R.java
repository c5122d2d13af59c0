package com.ixrolin.com.ixrolin;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034219;
        public static int white = 2131034898;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;
        public static int landingpage = 2131165361;

        private drawable() {
        }
    }

    public static final class id {
        public static int imageView = 2131230945;
        public static int main = 2131230968;
        public static int webview = 2131231218;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755079;
        public static int google_api_key = 2131755080;
        public static int google_app_id = 2131755081;
        public static int google_crash_reporting_api_key = 2131755082;
        public static int google_storage_bucket = 2131755083;
        public static int project_id = 2131755192;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Softtr = 2131820664;
        public static int Base_Theme_Ixrolin = 2131820665;
        public static int Ixrolin = 2131820949;
        public static int Theme_Ixrolin = 2131821175;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
