package app.tellezo.daily;

public final class R {
    public static final class drawable {
        public static final int ic_tellezo = 0x7f010000;
        public static final int notice = 0x7f010001;
        public static final int widget_bg = 0x7f010002;
    }

    public static final class id {
        public static final int open_app = 0x7f020000;
        public static final int pause = 0x7f020001;
        public static final int write = 0x7f020002;
    }

    public static final class layout {
        public static final int quick_widget = 0x7f030000;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }

    public static final class xml {
        public static final int quick_widget = 0x7f060000;
    }
}
