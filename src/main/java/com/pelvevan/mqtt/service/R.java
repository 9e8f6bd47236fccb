package com.pelvevan.mqtt.service;

public final class R {

    public static final class string {
        public static final int app_name = 2130968608;
        public static final int action_settings = 2130968609;
        public static final int hello_world = 2130968610;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230724;
        public static final int AppTheme = 2131230725;
    }

    public static final class menu {
        public static final int main = 2131361792;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
    }

    public static final class id {
        public static final int action_settings = 2131099668;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837528;
    }

    public static final class dimen {
        public static final int activity_vertical_margin = 2131296257;
        public static final int activity_horizontal_margin = 2131296256;
    }
}
