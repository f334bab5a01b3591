package com.prinero.cinema;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131427329;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131492864;

        private style() {
        }
    }

    public static final class drawable {
        public static int kadr_icon = 2131034221;
        public static int tv_banner = 2131034235;

        private drawable() {
        }
    }
}
