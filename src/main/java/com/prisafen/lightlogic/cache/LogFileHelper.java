/*
 * Reads and deletes a plain-text log file kept in the app's private files directory. readLog
 * returns the whole file with each line ending in '\n', or an empty string when the file is
 * missing or unreadable. clearLog removes the file and ignores whether the delete succeeded.
 */
package com.prisafen.lightlogic.cache;

import com.prisafen.lightlogic.AppDelegate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LogFileHelper {

    private static String FILE_NAME = "bplog.txt";

    public static void clearLog() {
        File file = AppDelegate.getAppContext().getFileStreamPath(FILE_NAME);
        file.delete();
    }

    public static String readLog() {
        StringBuilder text = new StringBuilder();

        try {
            File file = AppDelegate.getAppContext().getFileStreamPath(FILE_NAME);
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) {
        }

        return text.toString();
    }
}
