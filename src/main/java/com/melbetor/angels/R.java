package com.melbetor.angels;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_deepseek = 2130968582;
        public static int ic_notification = 2130968583;
        public static int ic_telegram = 2130968584;
        public static int ic_whatsapp = 2130968585;
        public static int ic_x = 2130968586;
        public static int ic_youtube = 2130968587;
        private drawable() {}
    }
    public static final class string {
        public static int app_name = 2131361793;
        private string() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }
    public static final class style {
        public static int Theme_MelbeTorMonitor = 2131427336;
        private style() {}
    }
}
