/*
 * Stand-in for the RootShell library (com.stericson.RootShell.RootShell), which no registry serves.
 * Only what the app calls: whether root exists (an `su` binary), whether it is granted, and a shell.
 * Its shells run their commands in a plain shell process (`su` for root, else `sh`); a machine with
 * no `su` has no root.
 *
 * Setting: the system property `rootshell.su` names the su command (default "su", looked up on the
 * PATH and in Android's usual places; a value with a '/' is that file). Tests point it at a harmless
 * fake script to show the root path, or at a missing file to show a machine without root, so that
 * no test runs the host's real `su`.
 */
package com.stericson.RootShell;

import com.stericson.RootShell.execution.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RootShell {

    private static final List<String> SU_DIRS = Arrays.asList("/sbin", "/system/bin", "/system/xbin",
            "/system/sbin", "/su/bin", "/vendor/bin", "/data/local/xbin", "/data/local/bin");

    /** The su command: system property rootshell.su, default "su". */
    public static String su() {
        return System.getProperty("rootshell.su", "su");
    }

    /** True when an executable `su` is on the PATH or in one of Android's usual places. */
    public static boolean isRootAvailable() {
        if (su().contains("/")) return new File(su()).isFile() && new File(su()).canExecute();
        List<String> dirs = new ArrayList<>();
        String path = System.getenv("PATH");
        if (path != null) dirs.addAll(Arrays.asList(path.split(File.pathSeparator)));
        dirs.addAll(SU_DIRS);
        for (String dir : dirs) {
            File su = new File(dir, su());
            if (su.isFile() && su.canExecute()) return true;
        }
        return false;
    }

    /** True when `su` runs `id` as uid 0 (the grant), within ten seconds. */
    public static boolean isAccessGiven() {
        if (!isRootAvailable()) return false;
        try {
            Process p = new ProcessBuilder(su(), "-c", "id").redirectErrorStream(true).start();
            p.getOutputStream().close();
            // `id` prints one short line, so waiting before reading cannot fill the pipe; a `su`
            // that waits for a password is given up.
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return false;
            }
            StringBuilder out = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) out.append(line).append('\n');
            return p.exitValue() == 0 && out.toString().contains("uid=0");
        } catch (Exception e) {
            return false;
        }
    }

    /** A shell that runs each added command in its own process (`su` when root, else `sh`). */
    public static Shell getShell(boolean root, Shell.ShellContext shellContext) {
        return new Shell(root, shellContext);
    }
}
