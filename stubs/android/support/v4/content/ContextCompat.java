package android.support.v4.content;

import android.content.Context;

/** Stand-in for Google's support library ContextCompat (not served here), on the platform API. */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
