/*
 * Empty final class declaring no members or behavior.
 */
package ru.aldaro.media;

public final class StagingStore$$ExternalSyntheticBackport0 {}
