/*
 * A list adapter for the user's own questions. Each row shows the subject name mapped through
 * SubjectEnum, the remark, a status icon, a red dot for new answers, and the question photo. The
 * photo comes from the cached large image file when it exists, and from the server photo URL
 * otherwise.
 */
package com.brilalia.cuotibang.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalia.cuotibang.MyApplication;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.entity.QuestionInfo;
import com.brilalia.cuotibang.myenum.SubjectEnum;

import java.io.File;
import java.util.List;

public class MyaskAdapter extends BaseAdapter {

	private List<QuestionInfo> listInfo;
	private Activity mActivity;

	public MyaskAdapter(Activity ctx, List<QuestionInfo> listInfo) {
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Holder pattern: the child views are found once, when the row is first inflated.
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_ask_list, null);
			holder = new ViewHolder();
			holder.myask_tv_subject = (TextView) convertView.findViewById(R.id.myask_tv_subject);
			holder.myask_tv_remark = (TextView) convertView.findViewById(R.id.myask_tv_remark);
			holder.myask_photo = (ImageView) convertView.findViewById(R.id.myask_photo);
			holder.myask_status = (ImageView) convertView.findViewById(R.id.myask_status);
			holder.ask_redpoint = (ImageView) convertView.findViewById(R.id.ask_redpoint);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		QuestionInfo questionInfo = listInfo.get(position);
		holder.myask_tv_remark.setText(questionInfo.getRemark());
		holder.myask_tv_subject.setText(SubjectEnum.instanceOf(questionInfo.getSubject()).getText());
		String status = questionInfo.getStatus();
		// Visibility is reset first so a recycled row hidden by a waiting status shows its icon
		// again. A status outside the four listed keeps whatever image the recycled row last had.
		holder.myask_status.setVisibility(View.VISIBLE);
		if (status.equals("SOLVED")) {
			holder.myask_status.setImageResource(R.drawable.state02);
		} else if (status.equals("WAIT_TO_ACCEPT")) {
			holder.myask_status.setImageResource(R.drawable.state01);
		} else if (status.equals("WAIT_TO_REPLY")) {
			holder.myask_status.setVisibility(View.GONE);
		} else if (status.equals("WAIT_TO_SOLVE")) {
			holder.myask_status.setVisibility(View.GONE);
		}

		// Set in both branches so a recycled row never keeps another question's dot.
		if (questionInfo.isHasNewAnswer()) {
			holder.ask_redpoint.setVisibility(View.VISIBLE);
		} else {
			holder.ask_redpoint.setVisibility(View.GONE);
		}

		String photouri;
		// The local copy at FILE_PATH_IMAGES_BIG + photoId + ".jpg" is preferred over the remote
		// viewPhotoPath URL.
		if (new File(MyApplication.FILE_PATH_IMAGES_BIG + questionInfo.getPhotoId() + ".jpg").exists()) {
			photouri = (MyApplication.FILE_PATH_IMAGES_BIG + questionInfo.getPhotoId() + ".jpg");
		} else {
			photouri = (mActivity.getString(R.string.viewPhotoPath, questionInfo.getPhotoId()));
		}
		
		MyApplication.bitmapUtils.display(holder.myask_photo, photouri);
		return convertView;
	}

	class ViewHolder {
		TextView myask_tv_subject; 
		TextView myask_tv_remark;
		ImageView myask_photo;
		ImageView myask_status;
		ImageView ask_redpoint;

	}

}
