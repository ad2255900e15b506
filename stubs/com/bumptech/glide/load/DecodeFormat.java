// Stand-in for Glide 3's DecodeFormat: the bitmap format images are decoded to.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
