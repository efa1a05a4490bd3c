package ru.aldaro.media;

public final class R {
    private R() {}

    public static final class xml {
        public static int aldaro_media_paths = 2131951625;

        private xml() {}
    }
}
