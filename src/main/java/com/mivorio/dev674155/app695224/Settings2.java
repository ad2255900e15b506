package com.mivorio.dev674155.app695224;

public final class Settings2 {
    /**
     * INSTANCE is created once, when Holder is first used.
     */
    static final class Holder {
        public static final Settings2 INSTANCE = new Settings2();
    }

    private Settings2() {}
}
