package info.belbero.kiosk;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_backspace = 2131099742;

        public static int ic_camera = 2131099749;

        public static int ic_cloud_sync = 2131099750;

        public static int ic_dark_mode = 2131099751;

        public static int ic_light_mode = 2131099752;

        public static int ic_lock = 2131099753;

        public static int ic_restart = 2131099754;

        public static int ic_search = 2131099755;

        public static int ic_settings = 2131099756;

        public static int ic_volume_off = 2131099757;

        public static int ic_volume_up = 2131099758;

        public static int ic_wifi = 2131099759;

        public static int ic_wifi_off = 2131099760;

        public static int kiosk_logo = 2131099761;

        public static int kole_mark = 2131099762;
    }

    public static final class string {
        private string() {}

        public static int device_admin_description = 2131427363;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131492869;
    }

    public static final class xml {
        private xml() {}

        public static int device_admin_policies = 2131623936;
    }
}
