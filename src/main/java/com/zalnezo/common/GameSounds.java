package com.zalnezo.common;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseIntArray;

/**
 * SoundPool plays short effects and a single MediaPlayer plays music. init must run before load,
 * play or the other pool calls, because sndPool is null until then.
 */
public class GameSounds {
    private static final String TAG = "EngDebug";
    private static boolean debugOn = false;
    
	private SoundPool sndPool;
	// The stream that each sound's last play or playLooped started, by sound id.
	private SparseIntArray sndStreams = new SparseIntArray();
	private MediaPlayer mPlayer;
	private boolean mPlayerCreated = false;
	private GameActivity mActivity;
	

	// Constructor
	public GameSounds(GameActivity parent) {
		if (debugOn) Log.i(TAG, "GameSounds::GameSounds > Starting...");
		mActivity = parent;
		nativeInit();
		if (debugOn) Log.i(TAG, "GameSounds::GameSounds > Done.");
	}
	
	/** Sets up the volume control stream and the sound pool.
	 */
	public boolean init(int max_sounds)
	{
		if (debugOn) Log.i(TAG, "GameSounds::init > Starting...");
		try {
			// Make sure volume control is correct
			mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			// Setup the sound pool
			sndPool = new SoundPool(max_sounds, AudioManager.STREAM_MUSIC, 100);
		}
		catch (Exception ex){
			Log.e(TAG, "GameSounds::init > Exception.");
			ex.printStackTrace();
			return false;
		}
		if (debugOn) Log.i(TAG, "GameSounds::init > Done.");
		
		return true;
	}
	
	/** Loads a sound from a file. Be sure to call release when done!
	 * @param filename The name of the file that the sound is in.
	 * @return the id of a loaded, playable resource or -1 on failure.
	 */
	public int load(String filename)
	{
		try {
			int id = -1;
			if (debugOn) Log.i(TAG, "GameSounds::load(" + filename + ")");			
			// Paths under this directory load from the file system. Every other name is opened as
			// an asset.
			if (filename.contains("/sdcard/data/GG/")) {
				id = sndPool.load(filename, 0);
				return id;
			}
			AssetFileDescriptor afd = mActivity.getResources().getAssets().openFd(filename);
			// SoundPool loads in the background, so a play right after load can still fail and
			// return 0.
			id = sndPool.load(afd, 0);
			afd.close();
			return id;
		}
		catch (Exception ex){
			Log.e(TAG, "GameSounds::load > Exception:");
			ex.printStackTrace();
			return -1;
		}		
	}
	
	/** Plays a sound.
	 * @param snd_id The id of the sound to play. Must be loaded.
	 * @param vol The desired volume (0.0 - 1.0)
	 * @param rate The sound playing rate. Use 1.0 for normal playing.
	 * @return true if sound started ok, false otherwise.
	 */
	public boolean play(int snd_id, float vol, float rate)
	{
		if (debugOn) Log.i(TAG, "GameSounds::play(" + snd_id + "," + vol + "," + rate + ")");
		// The same volume goes to both channels. Loop 0 plays once. SoundPool returns 0 when it
		// cannot start a stream.
		int ret = sndPool.play(snd_id, vol, vol, 1, 0, rate);
		sndStreams.put(snd_id, ret);
		if (ret == 0) {
			Log.e(TAG, "GameSounds::play > Could not play sound id " + snd_id + ".");		
			return false;
		}
		return true;
	}
	
	/** Plays a sound in loop mode.
	 * @param snd_id The id of the sound to play. Must be loaded.
	 * @param vol The desired volume (0.0 - 1.0)
	 * @param rate The sound playing rate. Use 1.0 for normal playing.
	 * @return true if sound started ok, false otherwise.
	 */
	public boolean playLooped(int snd_id, float vol, float rate)
	{
		boolean ret = true;
		if (debugOn) Log.i(TAG, "GameSounds::playLooped(" + snd_id + "," + vol + "," + rate + ")");
        // A loop value of -1 repeats until the stream is stopped.
        int stream_id = sndPool.play(snd_id, vol, vol, 1, -1, rate);
        sndStreams.put(snd_id, stream_id);
        if(stream_id == 0) {
        	Log.e(TAG, "GameSounds::playLooped > Could not play sound id " + snd_id + ".");		
        	ret = false;
        }
		return ret;
	}
	
	/** Sets the volume of a sound that is already loaded.
	 * @param snd_id The id of the sound to change volume on. Must be loaded and playing/paused.
	 * @param volume The new volume of the sound.
	 */
	public void setVolume(int snd_id, float volume)
	{
		if (debugOn) Log.i(TAG, "GameSounds::setVolume > (" + snd_id + "," + volume + ")");
		sndPool.setVolume(sndStreams.get(snd_id), volume, volume);
	}
	
	/** Sets the rate of a sound that is already loaded.
	 * @param snd_id The id of the sound to change rate on. Must be loaded and playing/paused.
	 * @param rate The new playing rate of the sound.
	 */
	public void setRate(int snd_id, float rate)
	{
		if (debugOn) Log.i(TAG, "GameSounds::setRate > (" + snd_id + "," + rate + ")");
		sndPool.setRate(sndStreams.get(snd_id), rate);
	}
	
	/** Stops playing of an already playing or paused sound.
	 * @param snd_id The id of the sound to stop. Must already be playing.
	 */
	public void stop(int snd_id)
	{
		if (debugOn) Log.i(TAG, "GameSounds::stop(" + snd_id + ")");
		sndPool.stop(sndStreams.get(snd_id));
	}
	
	/** Check to see if any type of music is playing from this device. If the MediaPlayer is running then we must always
	 * return true.
	 * @return true if music is playing.
	 */
	public boolean isMusicPlayingOnDevice() {
		boolean ret = false;
		// Our own player counts as playing as long as it exists, even when paused or finished.
		if (mPlayerCreated || mPlayer != null) {
			if (debugOn) Log.i(TAG, "GameSounds::isMusicPlayingOnDevice() : Yes (ourself)");
			ret = true;
		} else {
			AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
			ret = am.isMusicActive();
			if (debugOn) Log.i(TAG, "GameSounds::isMusicPlayingOnDevice() : " + ret);
		}
		return ret;
	}

	/** Loads a music file and plays it.
	 * @return True if okay.
	 */
	public boolean loadAndPlayMusic(String filename, float volume, boolean loop) {
		if (debugOn) Log.i(TAG, "GameSounds::loadAndPlayMusic > Stopping music...");
		// The old player is stopped and released first, so at most one MediaPlayer exists at a
		// time.
		if (mPlayerCreated) stopMusic();
		if (debugOn) Log.i(TAG, "GameSounds::loadAndPlayMusic > Creating media player...");
		mPlayer = new MediaPlayer();
		mPlayerCreated = true;
		// Load the music
		if (debugOn) Log.i(TAG, "GameSounds::loadAndPlayMusic > Starting music...");
		try {			
			AssetFileDescriptor afd = mActivity.getResources().getAssets().openFd(filename);		
			// The offset and length are required because the descriptor covers the whole package
			// file, not just this asset.
			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			// prepare blocks until the data is ready, and it must come before start.
			mPlayer.prepare();
			mPlayer.setVolume(volume, volume);
			mPlayer.setLooping(loop);
			mPlayer.start();
		}
		catch (Exception ex){
			Log.e(TAG, "GameSounds::loadAndPlayMusic > Exception:");
			ex.printStackTrace();
			// On failure both fields are reset, so stopMusic and setMusicVolume treat it as no
			// player.
			mPlayer.release();
			mPlayer = null;
			mPlayerCreated = false;
			return false;
		}
		if (debugOn) Log.i(TAG, "GameSounds::loadAndPlayMusic > Done.");
		
		return true;
	}

	/** Sets the volume of the music player.
	 * @return True if okay.
	 */
	public boolean setMusicVolume(float volume) {
		if (!mPlayerCreated) {
			Log.e(TAG, "GameSounds::setMusicVolume > Player not created.");
			return false;
		}
		if (debugOn) Log.i(TAG, "GameSounds::setMusicVolume > " + volume);
		try {
			mPlayer.setVolume(volume, volume);
		}
		catch (Exception ex){
			Log.e(TAG, "GameSounds::setMusicVolume > Exception:");
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/** Stops and unloads any currently playing music.
	 */
	public void stopMusic()
	{
        // Calling this with no player does nothing, which lets loadAndPlayMusic call it
        // unconditionally.
        if (!mPlayerCreated)
        	return;
        if (debugOn) Log.i(TAG, "GameSounds::stopMusic > .");
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
        mPlayerCreated = false;
	}

	public void release(int snd_id)
	{
		if (debugOn) Log.i(TAG, "GameSounds::release(" + snd_id + ")");
		// This frees one loaded sound. unloadAll releases the whole pool, after which init must
		// run again before the pool is used.
		sndPool.unload(snd_id);
	}

	public void unloadAll()
	{
		sndPool.release();
	}

	public void turnDebugOn()
	{
		// debugOn is static, so this turns logging on for every GameSounds instance.
		debugOn = true;
    	for (int i = 0; i < 2; i++)
    		Log.i(TAG,"********************************");
    	Log.i(TAG,"GameSounds debug output turned on.");
    	for (int i = 0; i < 2; i++)
    		Log.i(TAG,"********************************");
	}

	public void turnDebugOff()
	{
		debugOn = false;
	}
	
	private native void nativeInit();
}
