package app.belrenix.video;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131034200;
        public static int ic_launcher_foreground = 2131034201;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class style {
        private style() {}
        public static int Theme_HgApp = 2131558445;
    }
}
