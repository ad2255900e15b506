// Stand-in for the support library's ContextCompat under the shrunken name "a": hands
// checkSelfPermission on to ContextCompat.
package android.support.v4.content;

import android.content.Context;

public final class a {
    private a() {}

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
