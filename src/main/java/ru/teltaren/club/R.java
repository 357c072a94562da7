package ru.teltaren.club;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int emblem = 2131230833;
        public static int ic_launcher = 2131230844;
        public static int ic_notification = 2131230845;
        public static int icon_foreground = 2131230849;
        public static int icon_legacy = 2131230850;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int sos_alarm = 2131623937;

        private raw() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755013;

        private style() {
        }
    }

    public static final class color {
        public static int icon_bg = 2131099713;

        private color() {
        }
    }

    public static final class string {
        public static int default_web_client_id = 2131689529;
        public static int gcm_defaultSenderId = 2131689538;
        public static int google_api_key = 2131689542;
        public static int google_app_id = 2131689543;
        public static int google_crash_reporting_api_key = 2131689544;
        public static int google_storage_bucket = 2131689545;
        public static int project_id = 2131689546;

        private string() {
        }
    }
}
