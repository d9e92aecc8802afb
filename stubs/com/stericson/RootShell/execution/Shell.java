/*
 * Stand-in for RootShell's com.stericson.RootShell.execution.Shell (the library is served by no
 * registry). add(Command) runs the command's lines in a plain shell process, `su` for a root shell
 * (RootShell.su(): system property rootshell.su) and `sh` otherwise, on a thread of its own, and
 * marks the command finished when it exits.
 * The SELinux context is taken but not applied (there is none off Android).
 */
package com.stericson.RootShell.execution;

import com.stericson.RootShell.RootShell;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class Shell {

    public enum ShellContext {
        SYSTEM_APP
    }

    private final boolean root;

    public Shell(boolean root, ShellContext shellContext) {
        this.root = root;
    }

    public Command add(final Command command) {
        Thread runner = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Process p = new ProcessBuilder(root ? RootShell.su() : "sh").redirectErrorStream(true).start();
                    Writer in = new OutputStreamWriter(p.getOutputStream());
                    for (String line : command.getCommands()) in.write(line + "\n");
                    in.write("exit\n");
                    in.close();
                    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    while (out.readLine() != null) {
                        // drained, not kept: no caller reads a command's output
                    }
                    p.waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    command.finish();
                }
            }
        }, "RootShell-" + command.getId());
        runner.setDaemon(true);
        runner.start();
        return command;
    }
}
