// Stand-in for Glide 3's module interface under its shrunken name
// (com.bumptech.glide.module.GlideModule): a hook that sets options on the GlideBuilder.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
