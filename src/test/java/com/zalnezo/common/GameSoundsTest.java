/*
 * Checks the sound layer the engine uses: effects loaded into a SoundPool and played by id, and
 * music played through a MediaPlayer. One test replaces Robolectric's SoundPool shadow so the
 * stream ids passed to setVolume, setRate and stop can be read. Private fields are read by
 * reflection to reach the pool and the player. Engine.sounds is the GameSounds object the launched
 * activity handed to the engine.
 */
package com.zalnezo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import com.zalnezo.CribbageLite.CribbageLiteActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import libcribbage.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class GameSoundsTest {
	private GameSounds sounds;

	@Before
	public void setUp()
	{
		Engine.reset();
		Robolectric.buildActivity(CribbageLiteActivity.class).setup();
		sounds = Engine.sounds;
	}

	/** The music player that GameSounds holds, or null. */
	private MediaPlayer player() throws Exception
	{
		// Read by reflection because the field is private. stopMusic is expected to set it to
		// null.
		Field field = GameSounds.class.getDeclaredField("mPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(sounds);
	}

	/** Notes the stream that setVolume, setRate and stop receive, which Robolectric's shadow does not. */
	@Implements(SoundPool.class)
	public static class ShadowStreamSoundPool extends ShadowSoundPool {
		/**
		 * One entry per call, holding the method name and the stream id, in call order.
		 */
		final List<String> streamCalls = new ArrayList<>();

		@Implementation
		protected void setVolume(int streamID, float leftVolume, float rightVolume)
		{
			streamCalls.add("setVolume " + streamID);
		}

		@Implementation
		protected void setRate(int streamID, float rate)
		{
			streamCalls.add("setRate " + streamID);
		}

		@Implementation
		protected void stop(int streamID)
		{
			streamCalls.add("stop " + streamID);
		}
	}

	@Test
	@Config(shadows = ShadowStreamSoundPool.class)
	public void effectsLoadFromAssetsAndFilesAndPlay() throws Exception
	{
		// init must succeed before any load.
		assertTrue(sounds.init(4));
		// The asset name and the file path both give ids other than -1. A bare name with no
		// matching asset gives -1.
		int click = sounds.load("click.wav");
		String path = "/sdcard/data/GG/deal.wav";
		int shuffle = sounds.load("/sdcard/data/GG/shuffle.wav");
		int deal = sounds.load(path);
		assertNotEquals(-1, click);
		assertNotEquals(-1, deal);
		assertEquals(-1, sounds.load("missing.wav"));

		assertTrue(sounds.play(click, 0.5f, 1f));
		assertTrue(sounds.play(shuffle, 0.5f, 1f));
		assertTrue(sounds.playLooped(deal, 0.25f, 1.5f));
		Field poolField = GameSounds.class.getDeclaredField("sndPool");
		poolField.setAccessible(true);
		ShadowStreamSoundPool pool = (ShadowStreamSoundPool) shadowOf((SoundPool) poolField.get(sounds));
		// The looped play is found by the path it was loaded from. loop -1 means repeat until
		// stopped, and the volume and rate are the playLooped arguments.
		ShadowSoundPool.Playback looped = pool.getPathPlaybacks(path).get(0);
		assertEquals(-1, looped.loop);
		assertEquals(0.25f, looped.leftVolume, 0f);
		assertEquals(1.5f, looped.rate, 0f);
		// Robolectric's pool starts every sound on stream 1, so the looping sound's id is not its stream.
		assertNotEquals(1, deal);
		// These take the sound id, yet they must act on the stream the looped play returned, which
		// is 1 here. So GameSounds maps the sound id to that stream.
		sounds.setVolume(deal, 1f);
		sounds.setRate(deal, 1f);
		sounds.stop(deal);
		assertEquals(Arrays.asList("setVolume 1", "setRate 1", "stop 1"), pool.streamCalls);
		sounds.release(click);
		sounds.unloadAll();
	}

	@Test
	public void musicLoopsAtItsVolumeUntilStopped() throws Exception
	{
		// Every data source gets a 1000 ms duration with no preparation delay, so the shadow
		// player can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		// With no music loaded, setting the volume fails.
		assertFalse(sounds.setMusicVolume(0.5f));
		assertTrue(sounds.loadAndPlayMusic("click.wav", 0.3f, true));
		MediaPlayer player = player();
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		// The load volume reaches the player. The later setMusicVolume is then checked on the
		// right channel.
		assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0f);
		assertTrue(sounds.isMusicPlayingOnDevice());
		assertTrue(sounds.setMusicVolume(0.8f));
		assertEquals(0.8f, shadowOf(player).getRightVolume(), 0f);

		// stopMusic releases the player, whose state reaches END, and clears the field. A second
		// stop with no player does nothing, and the volume setter fails again.
		sounds.stopMusic();
		assertNull(player());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		sounds.stopMusic();
		assertFalse(sounds.isMusicPlayingOnDevice());
		assertFalse(sounds.setMusicVolume(0.5f));
	}

	@Test
	public void musicThatFailsToLoadLeavesNoPlayer() throws Exception
	{
		// A missing asset gives false and leaves no player behind.
		assertFalse(sounds.loadAndPlayMusic("missing.ogg", 1f, false));
		assertNull(player());
		assertFalse(sounds.isMusicPlayingOnDevice());
	}
}
