/*
 * Runs MainActivity under Robolectric against the sample files. The first test checks that the
 * activity has its action bar and SurfaceView, and that the first URL's video and audio reach the
 * host. The second test recreates the activity mid-play. It then checks that the old player's
 * decoder and STC threads end and that the new activity's player decodes fresh frames.
 */
package kr.co.syvirix.ritoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.SurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void playsTheFirstUrlOntoTheSurfaceView() throws Exception {
        Host.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("first_url", Host.SAMPLES + "a.mp4");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.surfaceView) instanceof SurfaceView);

        // Advances 1500 ms of clock at five times real time, so about 300 ms pass in real time.
        Host.play(1500);
        RitoPlayer player = activity.mPlayer;
        assertEquals(64, player.mVideoDecoder.mWidth);
        assertEquals(48, player.mVideoDecoder.mHeight);
        assertNotNull(player.mAudioDecoder);
        assertFalse(player.mIsLivePlay);
        assertTrue(Host.frames.get() >= 10);
        // More than 44100 × 4 = 176400 bytes must have reached AudioTrack.
        assertTrue(Host.audioBytes.get() > 44100 * 4);
        player.stop();
    }

    @Test
    public void aConfigurationChangeStopsTheOldPlayerAndTheNewActivityPlays() throws Exception {
        Host.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("first_url", Host.SAMPLES + "b.ts");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        RitoPlayer old = app.get().mPlayer;
        assertTrue(Host.playUntil(() -> Host.frames.get() > 0, 1500, 5));
        // The threads are taken before recreate, because after it app.get() returns the new
        // activity and its own player.
        Thread[] threads = {old.mVideoDecoder, old.mAudioDecoder, old.mSTCManager};
        app.recreate();
        Host.assertEnded(threads);
        // Snapshot of the frame count, so the wait below passes only on frames decoded after the
        // recreate.
        int frames = Host.frames.get();
        assertTrue(Host.playUntil(() -> Host.frames.get() > frames, 1500, 5));
        app.get().mPlayer.stop();
    }
}
