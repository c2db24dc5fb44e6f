package work.doora.note.android;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;
        public static int app_url = 0x7f0a0002;
        public static int privacy_consent_title = 0x7f0a0028;
        public static int privacy_consent_body = 0x7f0a0026;
        public static int privacy_consent_agree = 0x7f0a0025;
        public static int privacy_consent_decline = 0x7f0a0027;
        public static int privacy_policy_name = 0x7f0a0029;
        public static int privacy_terms_name = 0x7f0a002a;
        public static int legal_back = 0x7f0a0020;
        public static int notify_channel_default = 0x7f0a0023;
        public static int notify_channel_remind = 0x7f0a0024;
        public static int notify_channel_care = 0x7f0a0022;
        public static int download_unsupported = 0x7f0a001e;
        public static int download_started = 0x7f0a001d;
        public static int download_failed = 0x7f0a001c;
        public static int link_unsupported = 0x7f0a0021;
        public static int web_render_crashed = 0x7f0a002c;
    }

    public static final class id {
        private id() {}

        public static int root_container = 0x7f050041;
        public static int webview = 0x7f050058;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f070000;
    }

    public static final class style {
        private style() {}

        public static int Theme_DooraNote = 0x7f0b0005;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notify = 0x7f04001e;
        public static int ic_launcher_background = 0x7f04001b;
        public static int ic_launcher_foreground = 0x7f04001c;
        public static int ic_launcher_monochrome = 0x7f04001d;
    }

    public static final class color {
        private color() {}

        public static int brand = 0x7f020002;
        public static int brand_accent = 0x7f020003;
        public static int surface = 0x7f020016;
        public static int brand_primary = 0x7f020004;
        public static int icon_background = 0x7f020013;
        public static int doora_window_background = 0x7f020012;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
    }
}
