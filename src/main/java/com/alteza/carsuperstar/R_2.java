/*
 * Holds integer resource identifiers for the launcher icons and the app name, grouped in nested
 * classes whose private constructors block instantiation.
 */
package com.alteza.carsuperstar;

public final class R_2 {
    private R_2() {
    }

    public static final class mipmap {
        public static int app_icon = 2131623936;
        public static int app_icon_round = 2131623937;
        public static int ic_launcher_background = 2131623938;
        public static int ic_launcher_foreground = 2131623939;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820580;

        private string() {
        }
    }
}
