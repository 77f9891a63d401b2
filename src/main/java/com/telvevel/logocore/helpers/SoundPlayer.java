/*
 * Plays short raw sound resources through one shared SoundPool while Config.hasSoundFX() is on.
 * Every public call goes through start(), which maps the raw id to a SoundPool id with soundId(),
 * creating the pool and loading the sound on first use. Loading is asynchronous: a play asked for
 * before the load ends is parked in pending, and onLoadComplete plays it. The maps are shared
 * between the caller's thread and the load callback, so every method that touches them holds the
 * instance lock.
 */
package com.telvevel.logocore.helpers;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.telvevel.logocore.models.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.core.resources.AppContextHolder;

/**
 * Plays the game's short sound effects (raw resources, the EventRes ids) while the sound effects
 * setting is on. Sounds are loaded on first use, or ahead with load(); a sound asked for before it
 * has loaded plays as soon as it is ready.
 */
public class SoundPlayer {

    /**
     * Created lazily by getInstance() and kept for the life of the process.
     */
    private static SoundPlayer instance;

    /**
     * Always an application context once set, or the one from AppContextHolder, so no activity is
     * kept alive by the singleton.
     */
    private Context context;
    private SoundPool soundPool;
    /** raw resource id -> SoundPool sound id */
    private final SparseIntArray soundIds = new SparseIntArray();
    /** raw resource id -> stream id of the last play (0 when none) */
    private final SparseIntArray streams = new SparseIntArray();
    /**
     * SoundPool ids whose load finished with status 0; only these are played directly.
     */
    private final Set<Integer> loaded = new HashSet<>();
    /** SoundPool sound id -> loop count (-1 loops) of a play waiting for the load */
    private final SparseIntArray pending = new SparseIntArray();
    /**
     * Raw ids started with loop(); playTick() skips these so a tick does not stack on the running
     * loop.
     */
    private final Set<Integer> looping = new HashSet<>();

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    /** Loads the given sounds now, so their first play has no delay. */
    public synchronized void load(Context context, ArrayList<Integer> sounds) {
        if (context != null) {
            // A null context keeps the one already held.
            this.context = context.getApplicationContext();
        }
        for (Integer sound : sounds) {
            soundId(sound);
        }
    }

    public synchronized void play(int sound) {
        start(sound, 0);
    }

    /** Plays the sound over and over until stop(sound). */
    public synchronized void loop(int sound) {
        looping.add(sound);
        start(sound, -1);
    }

    /** One tick of a sound, skipped while the same sound is looping. */
    public synchronized void playTick(int sound) {
        if (!looping.contains(sound)) {
            start(sound, 0);
        }
    }

    public synchronized void stop(int sound) {
        looping.remove(sound);
        // Dropping the parked play stops a sound that is still loading from starting later.
        int id = soundIds.get(sound, 0);
        if (id != 0) {
            pending.delete(id);
        }
        int stream = streams.get(sound, 0);
        if (stream != 0 && soundPool != null) {
            soundPool.stop(stream);
        }
        // Cleared even when no stream was stored, so a later stop() finds nothing to stop.
        streams.delete(sound);
    }

    private void start(int sound, int loop) {
        // With sound effects off nothing is loaded or parked.
        if (!Config.hasSoundFX()) {
            return;
        }
        int id = soundId(sound);
        if (id == 0) {
            return;
        }
        // Not loaded yet: only one parked play per sound is kept, so two plays before the load
        // ends give one play, with the loop count of the last request.
        if (loaded.contains(id)) {
            // Volume 1 on both channels, priority 1, rate 1; loop is 0 for a single play or -1 for
            // an endless loop.
            streams.put(sound, soundPool.play(id, 1f, 1f, 1, loop, 1f));
        } else {
            pending.put(id, loop);
        }
    }

    /** The SoundPool id of a raw sound, loading it the first time; 0 without a context. */
    private int soundId(int sound) {
        // A cached id means the load was already started, whether or not it has finished.
        int id = soundIds.get(sound, 0);
        if (id != 0) {
            return id;
        }
        if (context == null) {
            context = AppContextHolder.getContext();
        }
        if (context == null) {
            return 0;
        }
        // The pool is created once, with at most four streams at a time and game audio attributes.
        if (soundPool == null) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(4)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            // Registered before the first load so no load completion is missed.
            soundPool.setOnLoadCompleteListener(this::onLoadComplete);
        }
        id = soundPool.load(context, sound, 1);
        soundIds.put(sound, id);
        return id;
    }

    private synchronized void onLoadComplete(SoundPool pool, int id, int status) {
        // A callback from an older pool or a failed load drops any parked play; the sound is never
        // marked loaded.
        if (pool != soundPool || status != 0) {
            pending.delete(id);
            return;
        }
        loaded.add(id);
        int index = pending.indexOfKey(id);
        if (index >= 0) {
            int loop = pending.valueAt(index);
            pending.removeAt(index);
            int stream = pool.play(id, 1f, 1f, 1, loop, 1f);
            // pending is keyed by SoundPool id, so the raw id for streams is found by scanning
            // soundIds for that value.
            for (int i = 0; i < soundIds.size(); i++) {
                if (soundIds.valueAt(i) == id) {
                    streams.put(soundIds.keyAt(i), stream);
                }
            }
        }
    }
}
