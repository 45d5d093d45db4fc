package ru.rustore.sdk.pushclient;

public final class R {
    private R() {
    }

    public static final class color {
        public static int push_client_alert_dialog_button = 2131034691;

        private color() {
        }
    }

    public static final class drawable {
        public static int vkpns_default_notification_icon = 2131165347;

        private drawable() {
        }
    }

    public static final class string {
        public static int push_client_common_cancel = 2131624131;

        public static int push_client_common_close = 2131624132;

        public static int push_client_common_not_now = 2131624133;

        public static int push_client_common_ok = 2131624134;

        public static int push_client_default_open_error = 2131624135;

        public static int ru_store_push_client_background_work_unavailable_button = 2131624138;

        public static int ru_store_push_client_background_work_unavailable_text = 2131624139;

        public static int ru_store_push_client_background_work_unavailable_title = 2131624140;

        public static int ru_store_push_client_not_installed_button = 2131624141;

        public static int ru_store_push_client_not_installed_text = 2131624142;

        public static int ru_store_push_client_not_installed_title = 2131624143;

        public static int ru_store_push_client_outdated_button = 2131624144;

        public static int ru_store_push_client_outdated_text = 2131624145;

        public static int ru_store_push_client_outdated_title = 2131624146;

        public static int ru_store_push_client_unknown_feature_text = 2131624147;

        public static int ru_store_push_client_unknown_feature_title = 2131624148;

        public static int ru_store_push_client_user_unauthorized_button = 2131624149;

        public static int ru_store_push_client_user_unauthorized_text = 2131624150;

        public static int ru_store_push_client_user_unauthorized_title = 2131624151;

        public static int vkpns_default_notification_channel_name = 2131624164;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PushClient_Transparent = 2131690082;

        private style() {
        }
    }
}
