// Stand-in for LeakCanary's RefWatcher under its shrunken name (com.squareup.leakcanary.RefWatcher,
// as leakcanary-android-no-op 1.x gives it). The field a is RefWatcher.DISABLED: a watcher that
// watches nothing.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
