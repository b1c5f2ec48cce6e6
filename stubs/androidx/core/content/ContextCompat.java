package androidx.core.content;

import android.content.Context;
import android.os.Process;

/**
 * Small replacement for androidx.core's ContextCompat with the one member this project calls:
 * the permission check, made through the Context.
 */
public class ContextCompat {
    /**
     * Null permission unchecked, unlike androidx.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
