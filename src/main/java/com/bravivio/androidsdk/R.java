package com.bravivio.androidsdk;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int widget_float_action_button_bg = 2130771971;
        public static final int widget_float_button_account = 2130771972;
        public static final int widget_float_button_apk = 2130771973;
        public static final int widget_float_button_back = 2130771974;
        public static final int widget_float_button_chat_redot = 2130771975;
        public static final int widget_float_button_credit = 2130771976;
        public static final int widget_float_button_logo = 2130771977;
        public static final int widget_float_button_msg = 2130771978;
        public static final int widget_float_button_notice = 2130771979;
        public static final int widget_float_button_reddot = 2130771980;
        public static final int widget_float_button_support = 2130771981;
        public static final int ic_launcher_background = 2130771968;

        private drawable() {
        }
    }

    public static final class id {
        public static final int content_left = 2130837508;
        public static final int chat_item = 2130837506;
        public static final int account_item = 2130837504;
        public static final int support_item = 2130837513;
        public static final int content_right = 2130837509;
        public static final int chat_red_dot = 2130837507;
        public static final int credit_item = 2130837510;
        public static final int notice_item = 2130837511;
        public static final int notice_red_dot = 2130837512;
        public static final int apk_item = 2130837505;

        private id() {
        }
    }

    public static final class layout {
        public static final int view_float_left = 2130903040;
        public static final int view_float_right = 2130903041;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131034112;

        private string() {
        }
    }
}
