/*
 * Keeps a single public MediaPlayer that every clip reuses.
 */
package com.brilalia.cuotibang.util;

import android.media.MediaPlayer;

/**
 * Thin wrapper over one MediaPlayer: playUrl loads a clip, play starts or resumes it.
 */
public class AudioPlayer {

	public MediaPlayer mediaPlayer;

	public AudioPlayer() {
		mediaPlayer = new MediaPlayer();
	}

	/**
	 * Loads the clip at url (a local file path) so that play() starts it from the beginning.
	 */
	public void playUrl(String url) {
		try {
			// reset returns the player to idle, which setDataSource requires, so one player can
			// load clip after clip.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void play() {
		mediaPlayer.start();
	}

	public void pause() {
		// The isPlaying guard makes pause harmless when nothing is playing.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}
}
