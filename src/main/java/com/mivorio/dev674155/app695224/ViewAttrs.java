package com.mivorio.dev674155.app695224;

/**
 * Attribute sets of the app's own views (declared in res/values/attrs_ads.xml).
 */
final class ViewAttrs {
    static final class styleable {
        /** adjust, parentId, widthRatio, heightRatio: read by index 0..3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
