package co.belnolia.app;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int metaButtonBarButtonStyle = 0x7f030161;
        public static int metaButtonBarStyle = 0x7f030162;
    }


    public static final class color {
        private color() {}

        public static int black_overlay = 0x7f050021;
        public static int colorAccent = 0x7f05002c;
        public static int colorBackground = 0x7f05002d;
        public static int colorBackgroundDarkMode = 0x7f05002e;
        public static int colorPrimary = 0x7f05002f;
        public static int colorPrimaryDark = 0x7f050030;
    }


    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070073;
        public static int ic_launcher_foreground = 0x7f070074;
        public static int ic_liglo_notification_icon = 0x7f070075;
        public static int logo = 0x7f070076;
        public static int logotype = 0x7f070077;
    }


    public static final class id {
        private id() {}

        public static int imageView = 0x7f0800b4;
        public static int webview = 0x7f080144;
        public static int webviewLayout = 0x7f080145;
    }


    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int activity_webview = 0x7f0b001d;
    }


    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }


    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
        public static int billing_service_fked_up = 0x7f0e001d;
        public static int language_code = 0x7f0e0037;
        public static int media_recorder_fked_up = 0x7f0e0038;
        public static int mic_not_available = 0x7f0e0039;
        public static int no = 0x7f0e003a;
        public static int notification_default_channel_description = 0x7f0e003b;
        public static int notification_default_channel_name = 0x7f0e003c;
        public static int only_available_on_android_10 = 0x7f0e003d;
        public static int recommendUs = 0x7f0e003e;
        public static int yes = 0x7f0e0041;
    }


    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_AppBarOverlay = 0x7f0f0006;
        public static int AppTheme_FullscreenTheme = 0x7f0f0007;
        public static int AppTheme_PopupOverlay = 0x7f0f0008;
    }


    public static final class styleable {
        private styleable() {}

        public static int[] ButtonBarContainerTheme = { 0x7f030161, 0x7f030162 };
        public static int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
        public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;
    }
}
