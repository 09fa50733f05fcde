/*
 * Writes a log file into the app's private files and opens it through the About screen's log
 * button. It checks that the log screen shows the file and that its clear menu item deletes it.
 * Runs without the test server.
 */
package com.prisafen.lightlogic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import com.prisafen.lightlogic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LogFileActivityTest {

    @Test
    public void showsLogFileAndClearsIt() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        try (OutputStream out = about.openFileOutput("bplog.txt", Context.MODE_PRIVATE)) {
            out.write("first entry\nsecond entry".getBytes(StandardCharsets.UTF_8));
        }
        about.findViewById(R.id.logFileButton).performClick();
        LogFileActivity log = Robolectric.buildActivity(LogFileActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        TextView text = log.findViewById(R.id.log_textView);
        // The file's text ends without a newline, but the screen ends each line with one.
        assertEquals("first entry\nsecond entry\n", text.getText().toString());

        shadowOf(log).clickMenuItem(R.id.menu_clear);
        // Clearing deletes the file as well as emptying the view.
        assertFalse(log.getFileStreamPath("bplog.txt").exists());
        assertEquals("", text.getText().toString());
    }
}
