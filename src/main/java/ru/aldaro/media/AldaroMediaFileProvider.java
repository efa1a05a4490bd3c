/*
 * Empty FileProvider subclass, giving the media package its own provider class.
 */
package ru.aldaro.media;

import androidx.core.content.FileProvider;

public final class AldaroMediaFileProvider extends FileProvider {}
