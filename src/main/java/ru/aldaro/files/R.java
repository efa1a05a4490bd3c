package ru.aldaro.files;

public final class R {
    private R() {}

    public static final class xml {
        public static int aldaro_share_paths = 2131951626;

        private xml() {}
    }
}
