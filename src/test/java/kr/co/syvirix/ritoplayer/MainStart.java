package kr.co.syvirix.ritoplayer;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The app's start on this host, not a test (surefire's default includes leave it out): launches
 *  MainActivity with the URL settings -Dfirst_url and -Dsecond_url, moves the clock with real time
 *  for -Dseconds, prints the app's log and each second the frames and audio bytes so far, then
 *  closes the activity. */
@RunWith(RobolectricTestRunner.class)
public class MainStart {
    @Test
    public void start() throws Exception {
        // Sends the app's log to standard output as it is written.
        ShadowLog.stream = System.out;
        Host.install();
        // An unset property puts a null extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("first_url", System.getProperty("first_url"))
                .putExtra("second_url", System.getProperty("second_url"));
        try (ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            // Defaults to 20 seconds when -Dseconds is unset.
            for (long second = 1; second <= Long.getLong("seconds", 20); second++) {
                // Speed 1 keeps the clock at real time, one second per printed line.
                Host.playUntil(() -> false, 1000, 1);
                System.out.println("[" + second + " s] frames: " + Host.frames + ", audio bytes: " + Host.audioBytes);
            }
        }
    }
}
