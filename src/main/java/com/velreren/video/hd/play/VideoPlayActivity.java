/*
 * Full-screen playback screen that reads what to play from its launching Intent, picks a local or
 * primary PlayController, and forwards its lifecycle callbacks to it. It also listens for two
 * broadcasts: the device being unlocked, which makes the controller invalidate, and an external
 * display state change, which shows a toast when an HDMI connection is reported. Both receivers
 * are registered in onCreate and unregistered in onDestroy.
 */
package com.velreren.video.hd.play;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.velreren.video.hd.R;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.PlayInfo;

public class VideoPlayActivity extends Activity {

    private static final String EXTDISP_PUBLIC_STATE = "com.motorola.intent.action.externaldisplaystate";

    private PlayController playController;

    private HdmiBroadcastReceiver mHdmiBroadcastReceiver;

    /**
     * Broadcasts are delivered on the main thread, so this cannot run before onCreate has assigned
     * playController.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                playController.invalidate();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these two calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_play_view);
        View rootView = findViewById(R.id.root);
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        mHdmiBroadcastReceiver = new HdmiBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(EXTDISP_PUBLIC_STATE);
        registerReceiver(mHdmiBroadcastReceiver, filter);

        // Missing extras arrive as null and are passed on unchanged; "local" defaults to false,
        // which selects PrimaryPlayController.
        Intent intent = getIntent();
        Album album = (Album) intent.getSerializableExtra("album");
        Episode episode = (Episode) intent.getSerializableExtra("episode");
        PlayInfo playInfo = (PlayInfo) intent.getSerializableExtra("playInfo");
        boolean local = intent.getBooleanExtra("local", false);
        String path = intent.getStringExtra("path");

        if (local) {
            playController = new LocalPlayController(rootView, this);
        } else {
            playController = new PrimaryPlayController(rootView, this);
        }

        // Both implementations receive all four values; which ones a controller reads is up to it.
        playController.initPlay(album, episode, playInfo, path);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        playController.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        playController.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playController.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch logs it so destruction still completes.
        try {
            unregisterReceiver(receiver);
            unregisterReceiver(mHdmiBroadcastReceiver);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Contract between this activity and its player: initPlay once from onCreate, then onResume
     * and onPause in lifecycle pairs, invalidate whenever the device is unlocked, and onDestroy
     * last.
     */
    public interface PlayController {
        public void initPlay(Album album, Episode episode, PlayInfo playInfo, String path);

        public void onResume();

        public void invalidate();

        public void onPause();

        public void onDestroy();
    }

    class HdmiBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (EXTDISP_PUBLIC_STATE.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // getInt returns 0 when the "hdmi" key is absent, so only an explicit 1 shows
                    // the toast and every other value is ignored.
                    int hdmi = extras.getInt("hdmi");
                    if (hdmi == 1) {
                        Toast.makeText(VideoPlayActivity.this,
                                context.getResources()
                                        .getString(R.string.insert_hdmi),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
