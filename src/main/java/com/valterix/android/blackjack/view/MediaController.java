/*
 * Loads nine raw sounds into one shared SoundPool and plays them on request, scaled to the current
 * music stream volume. All state is static: constructing an instance stores the context and
 * reloads the pool, after which static playSound can be called from anywhere. release frees the
 * pool, and playSound then does nothing until init runs again. The map links each resource id,
 * which is also the public constant, to the id SoundPool returned for it; mute silences playback
 * without unloading anything.
 */
package com.valterix.android.blackjack.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;


import java.util.HashMap;

/**
 * Manages all the sounds in this game.
 *
 *
 */
public final class MediaController
{
    /**
     * Kept statically so the static methods can reach system services.
     */
    private static Context context;
    public static boolean mute = false;

	/**
	 * Each constant equals its resource id, so callers pass it straight to playSound, which uses
	 * it as the map key.
	 */
	public static final int DEAL = R.raw.deal;
    public static final int BJ = R.raw.bj;
    public static final int BUST = R.raw.bust;
    public static final int CHIPS = R.raw.chips;
    public static final int LOSE = R.raw.lose;
    public static final int PUSH = R.raw.push;
    public static final int SHUFFLE = R.raw.shuffle;
    public static final int CLEAR = R.raw.clear;
    public static final int SPLIT = R.raw.split;

	private static SoundPool soundPool;
	private static AudioManager mgr;
	private static final HashMap<Integer, Integer> soundPoolMap
							= new HashMap<Integer, Integer>();

	public MediaController(Context context)
	{
		MediaController.context = context;
		init();
	}

    /**
     * Loads all the sound files.
     *
     */
    public void init()
    {
    	// Frees any earlier pool first so repeated init calls do not keep a second pool of loaded
    	// samples.
    	release();
    	// Allows at most five sounds playing at once on the music stream.
    	soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

    	// Each load returns its sound id at once with priority 1; the same keys are overwritten on
    	// every reload.
    	soundPoolMap.put(DEAL, soundPool.load(context, R.raw.deal, 1));
    	soundPoolMap.put(BJ, soundPool.load(context, R.raw.bj, 1));
    	soundPoolMap.put(BUST, soundPool.load(context, R.raw.bust, 1));
    	soundPoolMap.put(CHIPS, soundPool.load(context, R.raw.chips, 1));
    	soundPoolMap.put(LOSE, soundPool.load(context, R.raw.lose, 1));
    	soundPoolMap.put(PUSH, soundPool.load(context, R.raw.push, 1));
    	soundPoolMap.put(SHUFFLE, soundPool.load(context, R.raw.shuffle, 1));
    	soundPoolMap.put(CLEAR, soundPool.load(context, R.raw.clear, 1));
    	soundPoolMap.put(SPLIT, soundPool.load(context, R.raw.split, 1));

        initAudioManager();
    }

    /**
     * Allocate the audio manager to adjust sound volume.
     *
     */
    private static void initAudioManager()
    {
    	mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Releases the sound resources.
     *
     */
    public static void release()
    {
    	if (soundPool != null)
    	{
    		soundPool.release();
    		soundPool = null;
    	}
    }

    /**
     * Plays a sound from raw.
     *
     * @param res ID of the sound file to play.
     */
    public static void playSound(int res)
    {
    	if (!mute && soundPool != null)
    	{
        	// A resource never loaded yields null here, and nothing is played.
        	Integer id = soundPoolMap.get(res);
        	if (id != null)
        	{
        		// Retries getting the audio manager in case the earlier lookup returned null.
        		if (mgr == null)
        			initAudioManager();

            	if (mgr != null)
            	{
                	// The float cast avoids integer division; stream volume 9 of maximum 15 gives
                	// 0.6 for both channels.
                	float volume = (float)mgr.getStreamVolume(
                							AudioManager.STREAM_MUSIC)/
                				   		   mgr.getStreamMaxVolume(
                				   				   AudioManager.STREAM_MUSIC);
                	// Priority 1, loop 0 plays once, and rate 1f is normal speed.
                	soundPool.play(id, volume, volume, 1, 0, 1f);
            	}
        	}
    	}
    }

}
