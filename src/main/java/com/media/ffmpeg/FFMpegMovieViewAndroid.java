/*
 * Hosts an FFMpegPlayer on this SurfaceView and exposes it to a MediaController through the
 * MediaPlayerControl methods. A player is opened only once both a file path and a live surface
 * exist: setVideoPath and surfaceCreated each call openVideo, which returns early until the other
 * half is ready, then builds a fresh player, wires this view's private listeners to it and
 * prepares it. A seek requested while no player exists is kept in mSeekWhenPrepared and applied
 * from onPrepared or surfaceChanged. Video size reports resize both the surface buffer and the
 * layout params so the picture fits the screen at the video's aspect ratio. Destroying the surface
 * hides the controller and releases the player.
 */
package com.media.ffmpeg;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.velreren.video.hd.QYVideoPhoneApp;
import com.sg.evraren.debug.Log;

import java.io.IOException;

/**
 * Each player callback goes first to a private listener field below, which updates view state and
 * then forwards to the client listener set through the matching setter.
 */
public class FFMpegMovieViewAndroid extends SurfaceView implements MediaController.MediaPlayerControl {

    private static final String     TAG           = "FFMpegMovieViewAndroid";
    private static final boolean    DEBUG         = false;
    private Context                 mContext;
    private String                  mFilePath;
    /**
     * Set to -1 each time openVideo builds a player; getDuration asks the player directly instead.
     */
    private int                     mDuration;
    /**
     * surfaceChanged resumes playback only when this is true; onPrepared sets it and openVideo
     * resets it to false for every new player.
     */
    private boolean                 mIsPrepared;
    private int                     mCurrentBufferPercentage    = 0;
    private int                     mAudioSession;
    /**
     * Zero means no pending seek, so a pending seek to position 0 cannot be told apart from none.
     */
    private int                     mSeekWhenPrepared;
    private boolean                 mStartWhenPrepared;
    /**
     * Until the player reports a size, the video is assumed to be screen-sized, so getVideoWidth
     * and getVideoHeight return the screen dimensions.
     */
    private int                     mVideoWidth                 = QYVideoPhoneApp.SCREEN_WIDTH;
    private int                     mVideoHeight                = QYVideoPhoneApp.SCREEN_HEIGTH;
    /**
     * Last surface size from surfaceChanged, compared with the video size to decide whether to
     * start playback or show the controller.
     */
    private int                     mSurfaceWidth;
    private int                     mSurfaceHeight;
    /**
     * Null whenever no player is open; every MediaPlayerControl method checks this before using
     * it.
     */
    private FFMpegPlayer            mMediaPlayer;
    private MediaController         mMediaController;
    private SurfaceHolder           mSurfaceHolder;
    private FFMpegPlayer.OnCompletionListener    mOnCompletionListener;
    private FFMpegPlayer.OnPreparedListener      mOnPreparedListener;
    private FFMpegPlayer.OnErrorListener         mOnErrorListener;
    private FFMpegPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private FFMpegPlayer.OnSeekCompleteListener  mOnSeekCompleteListener;

    public FFMpegMovieViewAndroid(Context context) {
        super(context);
        initVideoView(context);
    }

    /**
     * Picks the largest layout size that fits the screen without changing the video's aspect
     * ratio. Example with a 1920x1080 screen and a 640x480 video: width_percent is 3.0 and
     * height_percent 2.25, so the height-bound branch gives 640*2.25 = 1440 by 1080.
     */
    private void setVideoScale(int width, int height) {
        // Make sure the screen dimensions are in landscape order
        if (QYVideoPhoneApp.SCREEN_WIDTH < QYVideoPhoneApp.SCREEN_HEIGTH) {
            // The swap writes the shared static fields, so every later reader, including field
            // defaults of new views and FullDisplay, sees landscape order.
            int temp = QYVideoPhoneApp.SCREEN_WIDTH;
            QYVideoPhoneApp.SCREEN_WIDTH = QYVideoPhoneApp.SCREEN_HEIGTH;
            QYVideoPhoneApp.SCREEN_HEIGTH = temp;
        }

        float width_percent = ((float)QYVideoPhoneApp.SCREEN_WIDTH) / ((float)width);
        float height_percent = ((float)QYVideoPhoneApp.SCREEN_HEIGTH) / ((float)height);
        int layoutWidth = 0;
        int layoutHeight = 0;
        // Using the smaller of the two ratios makes the limiting dimension fill the screen; a
        // 1280x720 video gives 1.5 for both, so the else branch yields exactly 1920 by 1080.
        if (width_percent > height_percent) {
            layoutWidth = (int) (width * height_percent);
            layoutHeight = QYVideoPhoneApp.SCREEN_HEIGTH;
        } else {
            layoutWidth = QYVideoPhoneApp.SCREEN_WIDTH;
            layoutHeight = (int) (height * width_percent);
        }
        // The changed params only take effect through setLayoutParams, which requests a new
        // layout.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = layoutWidth;
        lp.height = layoutHeight;
        setLayoutParams(lp);

    }

    public FFMpegMovieViewAndroid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoView(context);
    }

    public FFMpegMovieViewAndroid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initVideoView(context);
    }

    /**
     * Registering mSHCallback ties the player's lifetime to the surface: creation opens the video
     * and destruction releases it.
     */
    private void initVideoView(Context context) {
        mContext = context;
        getHolder().addCallback(mSHCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Focus lets key events reach this view so the controller can respond to them.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }


    /**
     * The old controller is hidden first so it does not stay on screen after being replaced.
     */
    public void setMediaController(MediaController controller) {
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = controller;
        attachMediaController();
    }

    /**
     * Binding waits until a player exists; openVideo calls this again after preparing, so a
     * controller set early is still attached.
     */
    private void attachMediaController() {
        if (mMediaPlayer != null && mMediaController != null) {
            // Anchoring to the parent container lets the controller position itself over the whole
            // video area rather than only this surface.
            View anchorView = getParent() instanceof View ? (View) getParent() : this;
            mMediaController.setMediaPlayer(this);
            mMediaController.setAnchorView(anchorView);
            mMediaController.setEnabled(true);
        }
    }

    /**
     * Clearing the pending start and seek keeps requests made for an earlier path from applying to
     * the new one. If the surface does not exist yet, openVideo returns at once and surfaceCreated
     * opens the file later.
     */
    public void setVideoPath(String file_path) throws IllegalArgumentException, IllegalStateException, IOException {
        mFilePath = file_path;
        mStartWhenPrepared = false;
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Synchronized because it is reached from setVideoPath, surfaceCreated and openVideoOnResume;
     * each call replaces any existing player.
     */
    private synchronized void openVideo() {
        if ((mFilePath == null) || ("".equals(mFilePath))) {
            return;
        }

        // Without a surface there is nothing to render to, so opening waits for surfaceCreated.
        if (mSurfaceHolder == null) {

            return;
        }

        // Ask the system music service to pause playback
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        mContext.sendBroadcast(intent);
        // The previous player is reset and released before a new one is built so two players never
        // hold the surface at once.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        try {

            mMediaPlayer = new FFMpegPlayer();

            mIsPrepared = false;
            mDuration = -1;
            mMediaPlayer.setDataSource(mFilePath);
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
            mCurrentBufferPercentage = 0;
            // The display must be set before prepare so the player has a surface to draw on.
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.prepare();
            // Binding after prepare means the controller talks to the new player and not a
            // released one.
            attachMediaController();
        } catch (IllegalStateException e) {
            release();
            mErrorListener.onError(mMediaPlayer, FFMpegPlayer.ERROR_IO, -1);
        } catch (IOException e) {
            release();
            mErrorListener.onError(mMediaPlayer, FFMpegPlayer.ERROR_IO, -1);
        }
    }

    /**
     * Releases only the player; the path and surface holder stay, so openVideoOnResume can reopen
     * the same file.
     */
    public void releaseOnKeyPower() {
        release();
    }

    /**
     * Reopens only while the surface holder is still set; after surfaceDestroyed this returns
     * without effect until surfaceCreated runs.
     */
    public void openVideoOnResume() {
        openVideo();
    }

    /**
     * Reset comes before release, and the field is nulled so later calls treat the view as having
     * no player.
     */
    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void clear(SurfaceHolder holder) {

    }

    /**
     * With no player this records mStartWhenPrepared instead of starting; the screen is kept on in
     * both cases.
     */
    public void start() {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(true);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            mStartWhenPrepared = false;
        } else {
            mStartWhenPrepared = true;
        }
    }

    /**
     * With a player the seek runs now and any stored seek is dropped; without one, pos replaces
     * whatever seek was pending.
     */
    public void seekTo(int pos) {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(true);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(pos);
            Log.d("seekTo(pos) = " + pos);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = pos;
        }
        return;
    }

    /**
     * The keep-screen-on flag is cleared only when a playing video was actually paused, but the
     * deferred start flag is cleared in every case.
     */
    public void pause() {
        if ((mMediaPlayer != null) && mMediaPlayer.isPlaying()) {
            Log.i(TAG,"-----------------------pause the video----------------");
            mMediaPlayer.pause();
            if (mSurfaceHolder != null) {
                mSurfaceHolder.setKeepScreenOn(false);
            }
        }
        mStartWhenPrepared = false;
    }

    /**
     * Unlike release, this stops rather than resets before releasing; the surface and path are
     * kept.
     */
    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * With no player open the query methods report not playing, zero duration, position 0 and no
     * buffering.
     */
    public boolean isPlaying() {
        return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }

    public int getDuration() {
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getBufferPercentage() {
        return mMediaPlayer != null ? mCurrentBufferPercentage : 0;
    }

    /**
     * All controls are always reported available, so the controller enables pause and both seek
     * directions for every source.
     */
    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * The player has no audio session of its own, so one is generated on first request and kept.
     */
    public int getAudioSessionId() {
        if (mAudioSession == 0) {
            mAudioSession = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
        }
        return mAudioSession;
    }

    /**
     * Stores the reported size, sets the surface buffer to it and rescales the layout. A report of
     * 0 in either dimension sets the buffer to screen size instead, but setVideoScale still
     * receives the reported values.
     */
    FFMpegPlayer.OnVideoSizeChangedListener mSizeChangedListener = new FFMpegPlayer.OnVideoSizeChangedListener() {
                                                               public void onVideoSizeChanged(
                                                                       FFMpegPlayer mp,
                                                                       int width, int height) {
                                                                   mVideoWidth = width;
                                                                   mVideoHeight = height;
                                                                   Log.i(TAG,
                                                                                 "mSizeChangedListener   》》》》》》》》》》》》》  mVideoWidth ="
                                                                                         + mVideoWidth
                                                                                         + "    mVideoHeight="
                                                                                         + mVideoHeight);
                                                                   if (mVideoWidth == 0
                                                                           || mVideoHeight == 0) {
                                                                       getHolder().setFixedSize(
                                                                               QYVideoPhoneApp.SCREEN_WIDTH,
                                                                               QYVideoPhoneApp.SCREEN_HEIGTH);
                                                                   } else {
                                                                       getHolder().setFixedSize(
                                                                               mVideoWidth,
                                                                               mVideoHeight);
                                                                   }
                                                                   setVideoScale(mVideoWidth,
                                                                                 mVideoHeight);
                                                               }
                                                           };

    /**
     * Each setter keeps one client listener; a new call replaces the previous one and null stops
     * forwarding.
     */
    public void setOnPreparedListener(FFMpegPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    // Fit the surface to the screen width, keeping the video's aspect ratio
    private void FullDisplay() {
        int screenWidth = QYVideoPhoneApp.SCREEN_WIDTH;
        int screenHeight = QYVideoPhoneApp.SCREEN_HEIGTH;
        int displayWidth = screenWidth;
        // Multiplying before dividing keeps integer precision: a 1280x720 video on a 1920-wide
        // screen gives 720*1920/1280 = 1080. onPrepared calls this only when mVideoWidth is
        // nonzero.
        int displayHeight = mVideoHeight * screenWidth / mVideoWidth;
        getHolder().setFixedSize(displayWidth, displayHeight);
    }

    /**
     * Sets the surface buffer to the video's native size, with no scaling to the screen.
     */
    private void NormalDisplay() {
        getHolder().setFixedSize(mVideoWidth, mVideoHeight);
    }

    /**
     * Tracks the surface lifecycle: creation opens the video, size changes may resume playback,
     * destruction releases everything.
     */
    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
                                           public void surfaceChanged(
                                                   SurfaceHolder holder, int format, int w, int h) {

                                               mSurfaceWidth = w;
                                               mSurfaceHeight = h;
                                               mSurfaceHolder = holder;
                                               mSurfaceHolder.setKeepScreenOn(true);
                                               // Playback resumes here only when a prepared player
                                               // exists and the surface already matches the video
                                               // size; a pending seek is applied before start so
                                               // playback begins at the stored position.
                                               if ((mMediaPlayer != null) && mIsPrepared
                                                       && (mVideoWidth == w)
                                                       && (mVideoHeight == h)) {
                                                   if (mSeekWhenPrepared != 0) {
                                                       mMediaPlayer.seekTo(mSeekWhenPrepared);
                                                       Log.d("seekTo(mSeekWhenPrepared) = " + mSeekWhenPrepared);
                                                       mSeekWhenPrepared = 0;
                                                   }
                                                   start();
                                                   if (mMediaController != null) {
                                                       mMediaController.show();
                                                   }
                                               }
                                           }

                                           // The holder is stored before openVideo, since
                                           // openVideo returns early while it is null.
                                           public void surfaceCreated(SurfaceHolder holder) {
                                               mSurfaceHolder = holder;
                                               clear(holder);
                                               openVideo();
                                           }

                                           public void surfaceDestroyed(SurfaceHolder holder) {
                                               clear(holder);
                                               // The holder is cleared before release so any later
                                               // openVideo call waits for a new surface instead of
                                               // drawing on a destroyed one.
                                               mSurfaceHolder = null;
                                               if (mMediaController != null && mMediaController.isShowing()) {
                                                   mMediaController.hide();
                                               }
                                               release();

                                           }
                                       };

    /**
     * The client listener is told first, then the video size is read from the prepared player and
     * a pending seek is applied.
     */
    FFMpegPlayer.OnPreparedListener mPreparedListener = new FFMpegPlayer.OnPreparedListener() {
                                                 public void onPrepared(FFMpegPlayer mp) {
                                                     mIsPrepared = true;
                                                     if (mOnPreparedListener != null) {
                                                         mOnPreparedListener.onPrepared(mMediaPlayer);
                                                     }
                                                     if (mMediaController != null) {
                                                         mMediaController.setEnabled(true);
                                                     }
                                                     mVideoWidth = mp.getVideoWidth();
                                                     mVideoHeight = mp.getVideoHeight();
                                                     int seekToPosition = mSeekWhenPrepared;
                                                     if (seekToPosition != 0) {
                                                         // Going through this view's seekTo, with a player
                                                         // present, also resets mSeekWhenPrepared to 0.
                                                         seekTo(seekToPosition);
                                                         Log.d("seekTo(seekToPosition) = " + seekToPosition);
                                                     }
                                                     // When the player reports no video size, playback
                                                     // starts at once; otherwise the buffer is resized
                                                     // here, a start requested before the player existed
                                                     // runs now, and any other start is left to
                                                     // surfaceChanged or the caller.
                                                     if ((mVideoWidth == 0) || (mVideoHeight == 0)) {
                                                         start();
                                                     } else {
                                                         FullDisplay();
                                                         if (mStartWhenPrepared) {
                                                             start();
                                                         }
                                                         if ((mSurfaceWidth == mVideoWidth) && (mSurfaceHeight == mVideoHeight)) {

                                                             if (mMediaController != null) {
                                                                 mMediaController.show();
                                                             }
                                                         }
                                                     }
                                                 }
                                             };

    /**
     * Hides the controller and forwards the status to the client listener, passing this view's
     * current player rather than mp.
     */
    private FFMpegPlayer.OnCompletionListener mCompletionListener = new FFMpegPlayer.OnCompletionListener() {
        public void onCompletion(FFMpegPlayer mp, int status) {
            clear(mSurfaceHolder);
            if (mMediaController != null) {
                mMediaController.hide();
            }
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mMediaPlayer, status);
            }
        }
    };

    public void setOnCompletionListener(FFMpegPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    /**
     * Hides the controller and lets the client listener see the error; its return value does not
     * change the outcome, since this always reports the error as handled.
     */
    private FFMpegPlayer.OnErrorListener mErrorListener = new FFMpegPlayer.OnErrorListener() {
        public boolean onError(FFMpegPlayer mp, int framework_err, int impl_err) {
            if (mMediaController != null) {
                mMediaController.hide();
            }
            if ((mOnErrorListener != null) && (mOnErrorListener.onError(mMediaPlayer, framework_err, impl_err))) {
            } else {
            }
            return true;
        }
    };

    public void setOnErrorListener(FFMpegPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    /**
     * Passes each buffering percentage straight to the client listener together with this view's
     * current player.
     */
    private FFMpegPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new FFMpegPlayer.OnBufferingUpdateListener() {
                                                         public void onBufferingUpdate(
                                                                 FFMpegPlayer mp, int percent) {
                                                             if (mOnBufferingUpdateListener != null) {
                                                                 mOnBufferingUpdateListener
                                                                         .onBufferingUpdate(
                                                                                 mMediaPlayer,
                                                                                 percent);
                                                             }

                                                         }
                                                     };

    public void setOnBufferingUpdateListener(FFMpegPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    /**
     * Forwards seek completion to the client listener, if one is set, with this view's current
     * player.
     */
    private FFMpegPlayer.OnSeekCompleteListener mSeekCompleteListener = new FFMpegPlayer.OnSeekCompleteListener() {
                                                       public void onSeekComplete(FFMpegPlayer mp) {
                                                           if (mOnSeekCompleteListener != null) {
                                                               mOnSeekCompleteListener
                                                                       .onSeekComplete(mMediaPlayer);
                                                           }
                                                       }
                                                   };

    public void setOnSeekCompleteListener(FFMpegPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

}
