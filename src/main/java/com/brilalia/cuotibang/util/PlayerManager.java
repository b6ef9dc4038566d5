package com.brilalia.cuotibang.util;

import android.content.Context;

/**
 * Holds the one AudioPlayerManager the whole app shares, so only one clip plays at a time.
 */
public class PlayerManager {

	private static AudioPlayerManager audioPlayer;

	public static synchronized AudioPlayerManager getAudioPlayer(Context context) {
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayerManager(context.getApplicationContext());
		}
		return audioPlayer;
	}
}
