/*
 * Plays voice clips for list rows. A clip key becomes a download address and a local ".amr" path;
 * a missing file is fetched once, and an existing one is played, paused or resumed. The adapter
 * reads the status and path fields and is told to redraw after each change. DownloadingMap holds
 * the keys being fetched, so a clip is never fetched twice at the same time.
 */
package com.brilalia.cuotibang.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.BaseAdapter;

import com.brilalia.cuotibang.MyApplication;
import com.brilalia.cuotibang.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AudioPlayerManager {

	Context ctx;
	public int currentPlay = -1;
	public String currPlayingPath = "";
	public String currPlayinglocaPath = "";
	public int isPlayStatus = 0;// 0:初始状态；1:播放;2:暂停;3:停止
	BaseAdapter bAdapter;
	String playPath = "";
	String audPath = "";
	/**
	 * Static, so each new manager replaces the one player shared by all instances.
	 */
	private static AudioPlayer player = null;
	public Map<String, String> DownloadingMap = new HashMap<String, String>();

	public AudioPlayerManager(Context ctx) {
		this.ctx = ctx;
		player = new AudioPlayer();
		player.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// When a clip ends on its own, the local path is cleared, so the next request for
				// it starts again from the beginning.
				isPlayStatus = 3;
				currPlayinglocaPath = "";
				PlayStatus();
			}
		});
	}

	public void aPlayer(BaseAdapter bAdapter, String playPath) {

		// Switching to another adapter pauses playback and redraws the old list so its rows drop
		// their playing state.
		if (this.bAdapter != null && this.bAdapter != bAdapter) {
			playerPause();
			this.bAdapter.notifyDataSetChanged();
		}

		this.bAdapter = bAdapter;
		initDownloadVoice(playPath);
	}

	public void playerPause() {
		player.pause();
		isPlayStatus = 3;
		PlayStatus();
	}

	public void PlayStatus() {
		if (bAdapter != null) {
			bAdapter.notifyDataSetChanged();
		}
	}

	private void initPlayer(String locaFilePath) {
		currPlayingPath = playPath;
		Player(locaFilePath);
	}

	private void Player(String locaFilePath) {
		Boolean isFirst = false;
		// A new local path means a fresh start, while the same path toggles between pause and
		// resume.
		if (!currPlayinglocaPath.equals(locaFilePath)) {
			isFirst = true;
			isPlayStatus = 3;
			currPlayinglocaPath = locaFilePath;
		}

		if (isFirst) {
			isPlayStatus = 1;
			player.playUrl(currPlayinglocaPath);
			player.play();
		} else {

			if (player.mediaPlayer.isPlaying()) {

				isPlayStatus = 2;
				player.pause();

			} else {

				isPlayStatus = 1;
				player.play();
			}
		}

		PlayStatus();
	}

	/**
	 * 下载录音
	 * 
	 * @param playPath
	 */
	private void initDownloadVoice(final String playPath) {

		final String uri = ctx.getString(R.string.viewPhotoPath, playPath);

		final String locaFilePath = MyApplication.FILE_PATH_AUDIO + playPath
				+ ".amr";

		this.playPath = playPath;

		// If the file is missing and not being fetched, the key is marked, rows are redrawn and
		// the download starts. If it is already being fetched, nothing happens here.
		if (new File(locaFilePath).exists() == false
				&& !DownloadingMap.containsKey(playPath)) {

			DownloadingMap.put(playPath, "");
			PlayStatus();
			new DownloadVoice(uri, locaFilePath, playPath).execute();

		} else if (new File(locaFilePath).exists()) {
			initPlayer(locaFilePath);
		}

	}

	protected class DownloadVoice {
		String uri;
		String locaFilePath;
		String playPath;

		public DownloadVoice(String uri, String locaFilePath, String playPath) {
			this.uri = uri;
			this.locaFilePath = locaFilePath;
			this.playPath = playPath;
		}

		public void execute() {
			HttpUtils http = new HttpUtils();

			http.download(uri, locaFilePath, new RequestCallBack<File>() {

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					DownloadVoiceSuc(locaFilePath, playPath);
				}

				@Override
				public void onFailure(HttpException exception, String msg) {
					// On failure the key is freed so a later request can retry, and nothing plays.
					DownloadingMap.remove(playPath);

				}
			});
		}

	}

	private void DownloadVoiceSuc(String locaFilePath, String playPath) {
		// Plays only if this.playPath is still the same String object that started this download.
		// The key is freed either way.
		if (this.playPath == playPath) {
			initPlayer(locaFilePath);
		}
		DownloadingMap.remove(playPath);
	}

}
