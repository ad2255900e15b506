package com.mivorio.dev674155.app695224;

/**
 * The largest bitmap size the hardware canvas takes, as MaxTextureSizeLinearLayout last saw it.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
