package ru.daltalio.reader;

public final class R {
    private R() {}

    public static final class drawable {
        public static int brand_dark = 2131165271;
        public static int brand_light = 2131165272;
        public static int brand_lockup_light = 2131165273;
        public static int ic_launcher = 2131165295;
        public static int ic_notification = 2131165303;
        public static int daltalio_book_mark = 2131165322;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 2131689480;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131820544;

        private xml() {}
    }
}
