package com.belledor.flipster.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * A root shell: startShell() starts su, and execute() runs commands in it one at a time.
 */
public class RootUtil {

    private static final String END = "--end-of-command--";

    private Writer input;
    private BufferedReader output;

    public boolean startShell() {
        try {
            Process shell = new ProcessBuilder("su").redirectErrorStream(true).start();
            input = new OutputStreamWriter(shell.getOutputStream());
            output = new BufferedReader(new InputStreamReader(shell.getInputStream()));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs cmd in the shell, adds each line it prints to messages and returns its exit status, or
     * -1 when the shell ends or fails first.
     */
    public int execute(String cmd, List<String> messages) {
        try {
            input.write(cmd + "\necho " + END + "$?\n");
            input.flush();
            String line;
            while ((line = output.readLine()) != null) {
                int end = line.indexOf(END);
                if (end < 0) {
                    messages.add(line);
                } else {
                    if (end > 0) {
                        messages.add(line.substring(0, end));
                    }
                    return Integer.parseInt(line.substring(end + END.length()).trim());
                }
            }
        } catch (IOException e) {
            messages.add(e.toString());
        }
        return -1;
    }
}
