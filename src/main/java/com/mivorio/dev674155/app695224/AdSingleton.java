/*
 * Holder-class singleton; INSTANCE is built on first access to Holder.
 */
package com.mivorio.dev674155.app695224;

public final class AdSingleton {
    static final class Holder {
        public static final AdSingleton INSTANCE = new AdSingleton();
    }

    private AdSingleton() {}
}
