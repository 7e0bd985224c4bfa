package kz.seltetia.android;

public final class R {

    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165298;
        public static int ic_launcher_monochrome = 2131165299;
        public static int ic_notification = 2131165300;

        private drawable() {}
    }

    public static final class color {
        public static int taza_canvas = 2131034210;
        public static int taza_icon_background = 2131034211;

        private color() {}
    }

    public static final class string {
        public static int app_name = 2131623966;

        private string() {}
    }

    public static final class style {
        public static int Theme_SelteTia = 2131689742;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;

        private xml() {}
    }
}
