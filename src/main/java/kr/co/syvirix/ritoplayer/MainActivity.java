package kr.co.syvirix.ritoplayer;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    RitoPlayer mPlayer;
    RitoPlayer.playerNotify mPlayerNotify;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_test);

        // The EOS callback reopens a second URL on the same player index, so playback continues
        // with a new stream once the first one ends.
        mPlayerNotify = new RitoPlayer.playerNotify() {
            public void notify(int code, String data) {
                Log.i("RitoMain","NOTIFY Code : " + code);
                if (code == RitoPlayer.PLAYER_NOTIFY_EOS) {
                    mPlayer.mSurfaceView = findViewById(R.id.surfaceView);
                    mPlayer.openUrl(0, urlSetting("second_url", "http://203.0.113.10/ext/contents/Your_wedding.ts"));
                }
            }  
        };
                
        // Guards against opening a second player in this activity. The player takes index 0, the
        // index its URLs open on, also in the new activity after a configuration change.
        if (mPlayer == null) {
            mPlayer = new RitoPlayer(mPlayerNotify, 0);
            mPlayer.init();
            mPlayer.mSurfaceView = findViewById(R.id.surfaceView);

            mPlayer.openUrl(0, urlSetting("first_url", "rtsp://camera.example:17100/Camera19"));
        }          
    }

    @Override
    protected void onDestroy() {
        mPlayer.stop();
        super.onDestroy();
    }

    // The two URLs are settings read from the Intent's extras; the code's own addresses are the defaults.
    String urlSetting(String name, String defaultUrl) {
        String url = getIntent().getStringExtra(name);
        return url != null ? url : defaultUrl;
    }
}
