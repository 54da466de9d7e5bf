package com.raldavio.rec;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int gpxrec_logo = 2130968597;
        public static int ic_app_launcher = 2130968598;
        public static int ic_back = 2130968599;
        public static int ic_chevron_right = 2130968606;
        public static int ic_clear = 2130968607;
        public static int ic_compass = 2130968608;
        public static int ic_delete = 2130968609;
        public static int ic_edit = 2130968610;
        public static int ic_export = 2130968611;
        public static int ic_eye = 2130968612;
        public static int ic_layers = 2130968613;
        public static int ic_map = 2130968614;
        public static int ic_more = 2130968615;
        public static int ic_overview = 2130968616;
        public static int ic_settings = 2130968617;
        public static int ic_share = 2130968618;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131427328;
    }
}
