/*
 * Plays short game sound effects through one shared SoundPool. load must be called with a Context
 * before any play method, because the pool and clip IDs live in static fields. Move, reaction and
 * chess sounds each pick a random variant; castle and promotion play one fixed clip. release frees
 * the pool.
 */
package cab.shashki.app.game;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import cab.shashki.app.R;

import java.util.Random;

public final class SoundPlayer {
    public static final SoundPlayer INSTANCE = new SoundPlayer();
    /**
     * Shared random source for choosing among sound variants.
     */
    private static final Random random = new Random();
    private static int castleSoundId;
    private static int promotionSoundId;
    private static final int[] moveSoundIds = new int[6];
    private static final int[] reactionSoundIds = new int[4];
    private static final int[] chessSoundIds = new int[3];
    /**
     * Null until load runs, so a play method called earlier throws NullPointerException.
     */
    private static SoundPool soundPool;

    private SoundPlayer() {

    }

    public void load(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // At most two streams sound at once.
            soundPool = new SoundPool.Builder().setMaxStreams(2).build();
        } else {
            //noinspection deprecation
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }

        // SoundPool.load returns an ID at once and decodes in the background, so a clip played
        // right after loading may not sound yet.
        moveSoundIds[0] = soundPool.load(context, R.raw.m0, 1);
        moveSoundIds[1] = soundPool.load(context, R.raw.m1, 1);
        moveSoundIds[2] = soundPool.load(context, R.raw.m2, 1);
        moveSoundIds[3] = soundPool.load(context, R.raw.m3, 1);
        moveSoundIds[4] = soundPool.load(context, R.raw.m4, 1);
        moveSoundIds[5] = soundPool.load(context, R.raw.m5, 1);
        reactionSoundIds[0] = soundPool.load(context, R.raw.r0, 1);
        reactionSoundIds[1] = soundPool.load(context, R.raw.r1, 1);
        reactionSoundIds[2] = soundPool.load(context, R.raw.r2, 1);
        reactionSoundIds[3] = soundPool.load(context, R.raw.r3, 1);
        chessSoundIds[0] = soundPool.load(context, R.raw.chess_1, 1);
        chessSoundIds[1] = soundPool.load(context, R.raw.chess_2, 1);
        chessSoundIds[2] = soundPool.load(context, R.raw.chess_3, 1);
        castleSoundId = soundPool.load(context, R.raw.chess_castle, 1);
        promotionSoundId = soundPool.load(context, R.raw.chess_promotion, 1);
    }

    public void playRandomReaction() {
        final int soundId = reactionSoundIds[random.nextInt(reactionSoundIds.length)];

        // Full left and right volume, priority 1, no looping, normal playback rate.
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public void playCastle() {
        soundPool.play(castleSoundId, 1f, 1f, 1, 0, 1f);
    }

    public void playRandomChessSound() {
        final int soundId = chessSoundIds[random.nextInt(chessSoundIds.length)];

        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public void playRandomMove() {
        final int soundId = moveSoundIds[random.nextInt(moveSoundIds.length)];

        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public void playPromotion() {
        soundPool.play(promotionSoundId, 1f, 1f, 1, 0, 1f);
    }

    /**
     * The pool is unusable afterwards until load builds a new one.
     */
    public void release() {
        soundPool.release();
    }
}
