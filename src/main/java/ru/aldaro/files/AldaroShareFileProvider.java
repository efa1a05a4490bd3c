/*
 * Empty FileProvider subclass, giving shared files their own provider class.
 */
package ru.aldaro.files;

import androidx.core.content.FileProvider;

public final class AldaroShareFileProvider extends FileProvider {}
