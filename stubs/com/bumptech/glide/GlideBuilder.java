// Stand-in for Glide 3's GlideBuilder with its decode-format field under the shrunken name g
// (the real class keeps it private and sets it through setDecodeFormat). It only holds the value.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g;
}
