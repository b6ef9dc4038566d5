/*
 * A list adapter for a question thread. Each row shows whether the entry is the student's question
 * or an answer, an optional remark, an optional photo that opens a full viewer, and an optional
 * voice clip. Clip rows read shared state from PlayerManager's audio player (the path now playing,
 * its play status, and the map of downloads in progress), so rebinding the list reflects playback
 * and downloads. Tapping a clip hands the adapter set through setAdapter to that player together
 * with the voice id. A red dot marks clips with no local .amr file.
 */
package com.brilalia.cuotibang.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilalia.cuotibang.MyApplication;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.activity.PhotoViewActivity;
import com.brilalia.cuotibang.entity.AnswerInfo;
import com.brilalia.cuotibang.util.Common;
import com.brilalia.cuotibang.util.PlayerManager;
import com.brilalia.cuotibang.util.VAR;

import java.io.File;
import java.util.List;

public class AnswerAdapter extends BaseAdapter {

	private List<AnswerInfo> listInfo;
	private Activity mActivity;

	public AnswerAdapter(Activity ctx, List<AnswerInfo> listInfo) {
		this.mActivity = ctx;
		this.listInfo = listInfo;
	}

	@Override
	public int getCount() {

		return listInfo.size();
	}

	@Override
	public Object getItem(int position) {

		return listInfo.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Whatever adapter setAdapter last stored; it is passed to the player each time a clip is
	 * tapped.
	 */
	BaseAdapter adapter;

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Holder pattern: the row's child views are looked up once, then reused through the tag
		// when the row is recycled.
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_answer, null);
			holder = new ViewHolder();
			holder.isAnswer = (TextView) convertView.findViewById(R.id.isAnswer);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.teacher_remark = (TextView) convertView.findViewById(R.id.teacher_remark);
			holder.teacher_photo = (ImageView) convertView.findViewById(R.id.teacher_photo);
			holder.ll_aud = (LinearLayout) convertView.findViewById(R.id.ll_aud);
			holder.rl_playing = (RelativeLayout) convertView.findViewById(R.id.rl_playing);
			holder.iv_status_play = (ImageView) convertView.findViewById(R.id.iv_status_play);
			holder.tv_aud_len = (TextView) convertView.findViewById(R.id.tv_aud_len);
			holder.pb_fn_loading = (ProgressBar) convertView.findViewById(R.id.pb_fn_loading);
			// 是否已经下载红点
			holder.iv_redpion = (ImageView) convertView.findViewById(R.id.iv_redpion);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		final AnswerInfo answerInfo = listInfo.get(position);

		// 答或问
		if (answerInfo.isBelongStudent()) {
			holder.isAnswer.setText("问");
			holder.tv_name.setVisibility(View.GONE);
			holder.isAnswer.setTextColor(Color.parseColor("#00d5d2"));
		} else {
			holder.isAnswer.setText("答");
			holder.tv_name.setVisibility(View.VISIBLE);
			holder.tv_name.setText(answerInfo.getUsername());
			holder.isAnswer.setTextColor(Color.parseColor("#ff8400"));
		}

		String remark = answerInfo.getRemark();
		if (!TextUtils.isEmpty(remark)) {
			holder.teacher_remark.setText(remark);
			holder.teacher_remark.setVisibility(View.VISIBLE);
		} else {
			holder.teacher_remark.setVisibility(View.GONE);
		}

		final String photoId = answerInfo.getPhotoId();
		// The same formatted viewPhotoPath URL feeds both the inline thumbnail and the full-screen
		// viewer.
		if (!TextUtils.isEmpty(photoId)) {
			holder.teacher_photo.setVisibility(View.VISIBLE);
			holder.teacher_photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, PhotoViewActivity.class);
					intent.putExtra("imageUrl", mActivity.getString(R.string.viewPhotoPath, photoId));
					mActivity.startActivity(intent);
				}
			});
			MyApplication.bitmapUtils.display(holder.teacher_photo, mActivity.getString(R.string.viewPhotoPath, photoId));
		} else {
			holder.teacher_photo.setVisibility(View.GONE);
		}

		// 是否有音频
		holder.iv_redpion.setVisibility(View.GONE);
		// A positive duration means the entry has a voice clip; the red dot was reset just above
		// so recycled rows start hidden.
		if (answerInfo.getDuration() > 0) {
			holder.ll_aud.setVisibility(View.VISIBLE);
			holder.tv_aud_len.setText(Common.showAudLen(answerInfo.getDuration()));

			// 下载播放相关操作
			if (PlayerManager.getAudioPlayer(mActivity).currPlayingPath.equals(answerInfo.getVoiceId())) { // 如果当前正在播放此id的语音，显示相应的动画，否则显示3

				// Only the clip that is now playing reflects status: 1 starts the frame animation,
				// 2 shows the pause image, and any other value shows the idle play_3 image.
				if (PlayerManager.getAudioPlayer(mActivity).isPlayStatus == 1) {
					holder.iv_status_play.setBackgroundResource(R.anim.play_status_anim);
					// ad is a single field, so it holds the animation of the last playing row
					// bound. It is started from a pre-draw callback; the listener is taken off
					// before it is added, so rebinding keeps one.
					ad = (AnimationDrawable) holder.iv_status_play.getBackground();
					holder.iv_status_play.getViewTreeObserver().removeOnPreDrawListener(opdl);
					holder.iv_status_play.getViewTreeObserver().addOnPreDrawListener(opdl);
				} else if (PlayerManager.getAudioPlayer(mActivity).isPlayStatus == 2) {
					holder.iv_status_play.setBackgroundResource(R.drawable.play_pause);
				} else {
					holder.iv_status_play.setBackgroundResource(R.drawable.play_3);
				}
			} else {
				holder.iv_status_play.setBackgroundResource(R.drawable.play_3);
			}

			// 播放此条消息
			holder.rl_playing.setOnClickListener(new View.OnClickListener() {
				// VAR.ExitTime is shared by every row, so any tap within 500 ms of the last
				// accepted one is ignored; a tap at t+300 ms is dropped, while one at t+600 ms
				// goes through.
				@Override
				public void onClick(View v) {
					// 判断是否快速点击,放置重复下载
					if (System.currentTimeMillis() - VAR.ExitTime > 500) {
						PlayerManager.getAudioPlayer(mActivity).aPlayer(adapter, answerInfo.getVoiceId());
						VAR.ExitTime = System.currentTimeMillis();
					}

				}
			});
			// 正在下载录音
			if (PlayerManager.getAudioPlayer(mActivity).DownloadingMap.containsKey(answerInfo.getVoiceId())) {
				// The spinner shows while this voice id is a key in the player's download map.
				holder.pb_fn_loading.setVisibility(View.VISIBLE);
			} else {
				holder.pb_fn_loading.setVisibility(View.GONE);
			}
			// The red dot shows when FILE_PATH_AUDIO + voiceId + ".amr" does not exist yet.
			if (!new File(MyApplication.FILE_PATH_AUDIO + answerInfo.getVoiceId() + ".amr").exists()) {
				holder.iv_redpion.setVisibility(View.VISIBLE);
			} else {
				holder.iv_redpion.setVisibility(View.GONE);
			}

		} else {
			// Rows without audio hide the whole clip block.
			holder.ll_aud.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		TextView isAnswer;
        TextView tv_name;
        TextView teacher_remark;
		LinearLayout ll_aud;
		RelativeLayout rl_playing;
		ImageView iv_status_play;
		TextView tv_aud_len;
        ImageView teacher_photo;
        ProgressBar pb_fn_loading;
		ImageView iv_redpion;
	}

	AnimationDrawable ad;
	/**
	 * The single shared listener starts whichever animation ad last pointed to. It returns true so
	 * drawing goes on, and it stays registered, so start runs on every pre-draw pass of that view.
	 */
	ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {

		@Override
		public boolean onPreDraw() {
			ad.start();
			return true;
		}
	};

}
