package ru.daltalio.reader;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2131165292;

        public static int ic_notification = 2131165300;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131689480;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131820544;
    }
}
