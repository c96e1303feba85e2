/*
 * Draws a vertical volume meter of 21 slots plus a base image, and lets the user tap or drag on it
 * to set the music stream volume. init loads the four bitmaps and reads the current and maximum
 * music volume once, scaling the current volume into soundIndex. onDraw paints unlit slots above
 * lit ones according to soundIndex. onTouchEvent maps a touch y to a new soundIndex, pushes it to
 * the AudioManager through updateAudio and redraws, so soundIndex is the one piece of state all
 * three paths share.
 */
package com.velreren.video.hd.play;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velreren.video.hd.R;
import com.velreren.video.hd.utils.QYUtils;

public class SoundView extends View {

    /**
     * Offset in dip above the first slot; drawing adds it and touch mapping subtracts it, so the
     * two stay aligned.
     */
    private static final int TOP_SPACE = 30;

    private static final int SOUND_MAX = 21;

    private static final int EVERY_SPACE = 2;

    private Bitmap virtual;

    private Bitmap particularVirual;

    private Bitmap esse;

    private Bitmap particularEsse;

    /**
     * Slot height in dip, from the unlit bitmap's pixel height; each slot takes this plus
     * EVERY_SPACE.
     */
    private int everyHeigth;

    private AudioManager audioManager;

    private int audioManagerMaxVolume;
    
    private Context context;
    
    /**
     * Number of lit slots counted from the bottom, 0 to 21; 0 means muted and selects the
     * all-unlit drawing branch.
     */
    private int soundIndex;

    public SoundView(Context context) {
        super(context);
        init(context);
    }

    public SoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        this.context = context;
        particularEsse = BitmapFactory.decodeResource(resources,
                R.drawable.play_sound_first_esse);
        esse = BitmapFactory.decodeResource(resources,
                R.drawable.play_sound_esse);
        particularVirual = BitmapFactory.decodeResource(resources,
                R.drawable.play_sound_first_virtual);
        virtual = BitmapFactory.decodeResource(resources,
                R.drawable.play_sound_virtual);
        everyHeigth = QYUtils.pxToDip(context, virtual.getHeight());

        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        audioManagerMaxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int audioManagerIndexVolume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        // Scales the stream volume onto 21 slots with float division and truncation: volume 7 of
        // max 15 gives 7/15*21 = 9.8, so 9 slots are lit.
        soundIndex = (int) ((float) audioManagerIndexVolume
                / audioManagerMaxVolume * SOUND_MAX);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        int heightTop;
        // With nothing lit, every slot gets the unlit bitmap and the base uses its unlit variant
        // too.
        if (soundIndex == 0) {
            for (int i = 0; i < SOUND_MAX; i++) {
                // Slot i sits at i*(height+2)+30 dip; with a 10 dip slot, i = 3 lands at 66 dip
                // before dipToPx converts it.
                heightTop = i * (everyHeigth + EVERY_SPACE) + TOP_SPACE;
                canvas.drawBitmap(virtual, 0,
                        QYUtils.dipToPx(context, heightTop),
                        paint);
            }
            heightTop = SOUND_MAX * (everyHeigth + EVERY_SPACE) + TOP_SPACE;
            canvas.drawBitmap(particularVirual, 0,
                    QYUtils.dipToPx(context, heightTop),
                    paint);
        } else {
            // The top SOUND_MAX - soundIndex slots are unlit and the rest lit, so the filled part
            // grows upward; soundIndex 9 gives 12 unlit slots and then 9 lit ones.
            for (int i = 0; i < SOUND_MAX - soundIndex; i++) {
                heightTop = i * (everyHeigth + EVERY_SPACE) + TOP_SPACE;
                canvas.drawBitmap(virtual, 0,
                        QYUtils.dipToPx(context, heightTop),
                        paint);
            }
            for (int i = SOUND_MAX - soundIndex; i < SOUND_MAX; i++) {
                heightTop = i * (everyHeigth + EVERY_SPACE) + TOP_SPACE;
                canvas.drawBitmap(esse, 0,
                        QYUtils.dipToPx(context, heightTop),
                        paint);
            }
            // The base image sits one slot below the last, at index 21.
            heightTop = SOUND_MAX * (everyHeigth + EVERY_SPACE) + TOP_SPACE;
            canvas.drawBitmap(particularEsse, 0,
                    QYUtils.dipToPx(context, heightTop),
                    paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch comes in pixels and the layout is in dip, as onDraw converts it.
        int yPosition = QYUtils.pxToDip(context, event.getY());
        // Inverts the drawing layout: y = 66 with 10 dip slots gives (66-30)/12 = 3, so temp = 18.
        // Touches just above the top offset truncate toward zero and yield 21; touches far below
        // give negative values and are rejected.
        int temp = SOUND_MAX
                - ((yPosition - TOP_SPACE) / (everyHeigth + EVERY_SPACE));

        // Only a real change inside 0..21 updates the volume and redraws; moves within the same
        // slot do nothing.
        if (soundIndex != temp && temp <= SOUND_MAX && temp >= 0) {
            soundIndex = temp;
            updateAudio();
            invalidate();
        }
        // Always true, so the whole gesture, the drag after the down, is delivered here.
        return true;
    }

    /**
     * Reverses the scaling in init, truncating again: 18 of 21 with max 15 gives 12.86, so 12.
     * Flags 0 change the volume without showing the system volume UI or playing a sound.
     */
    private void updateAudio() {
        // 获取当前音量进度条的值，然后将值转换与音频的真实比例值
        int audioManagerIndexVolume = (int) (( (float) soundIndex / SOUND_MAX) * audioManagerMaxVolume);

        // 将音频管理调整成当前的值
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManagerIndexVolume, 0);
    }
}
