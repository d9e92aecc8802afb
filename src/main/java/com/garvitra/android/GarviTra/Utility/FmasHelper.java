package com.garvitra.android.GarviTra.Utility;

import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.execution.Shell;

/**
 * Flight-mode auto switch (FMAS): the root access through which RMFlightModeToggleReceiver turns
 * airplane mode on at departure. The alarm services call start() once root access is given.
 */
public final class FmasHelper {

    private FmasHelper() {
    }

    /** True when the device has root (an su binary). */
    public static boolean isRootAvailable() {
        return RootShell.isRootAvailable();
    }

    /** True when root access has been granted to the app. */
    public static boolean isAccessGiven() {
        return RootShell.isAccessGiven();
    }

    /** Opens a shell, as root when asked, in the given SELinux context. */
    public static Shell openShell(boolean root, Shell.ShellContext shellContext) {
        return RootShell.getShell(root, shellContext);
    }

    /** Readies the root shell that the departure alarm will use to switch airplane mode on. */
    public static void start() {
        openShell(true, Shell.ShellContext.SYSTEM_APP);
    }
}
