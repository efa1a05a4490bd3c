package ru.aldaro.uploader;

/**
 * Placeholder resources class.
 */
public final class R {
    private R() {}
}
