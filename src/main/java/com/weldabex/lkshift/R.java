package com.weldabex.lkshift;

public final class R {
    private R() { }

    public static final class drawable {
        public static int lkshift_icon = 2130968603;

        private drawable() { }
    }

    public static final class string {
        public static int biometric_unavailable = 2131296257;
        public static int connection_error = 2131296283;
        public static int device_lock_disabled = 2131296284;
        public static int device_lock_enabled = 2131296285;
        public static int device_notifications = 2131296286;
        public static int device_notifications_blocked = 2131296287;
        public static int device_notifications_off = 2131296288;
        public static int device_notifications_on = 2131296289;
        public static int device_notifications_saved = 2131296290;
        public static int device_notifications_unavailable = 2131296291;
        public static int device_settings = 2131296292;
        public static int disable_device_lock = 2131296293;
        public static int disable_device_notifications = 2131296294;
        public static int download_error = 2131296295;
        public static int enable_device_lock = 2131296296;
        public static int enable_device_notifications = 2131296297;
        public static int gcm_defaultSenderId = 2131296299;
        public static int google_api_key = 2131296300;
        public static int google_app_id = 2131296301;
        public static int invitation_navigation = 2131296302;
        public static int lkshift_entry = 2131296303;
        public static int lkshift_origin = 2131296304;
        public static int notification_navigation = 2131296305;
        public static int open_invitation = 2131296306;
        public static int open_notification = 2131296307;
        public static int open_system_notification_settings = 2131296308;
        public static int password_fallback = 2131296309;
        public static int project_id = 2131296310;
        public static int retry = 2131296311;
        public static int unlock_app = 2131296313;
        public static int use_password = 2131296314;

        private string() { }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;
        public static int full_backup_rules = 2131492865;
        public static int network_security = 2131492866;
        public static int roster_share_paths = 2131492867;

        private xml() { }
    }
}
