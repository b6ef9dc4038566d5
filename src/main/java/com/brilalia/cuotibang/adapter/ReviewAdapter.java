/*
 * A list adapter for review entries of wrong topics. Each row shows the subject name, the
 * formatted creation time, the topic photo (the entry's local file when it exists, otherwise the
 * server URL), and a progress image chosen from the entry's review node order.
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
import com.brilalia.cuotibang.entity.WrongTopicInfo;
import com.brilalia.cuotibang.myenum.ReviewNodeEnum;
import com.brilalia.cuotibang.myenum.SubjectEnum;
import com.brilalia.cuotibang.util.TimeUtils;

import java.io.File;
import java.util.List;

public class ReviewAdapter extends BaseAdapter {

	private List<WrongTopicInfo> listInfo;
	private Activity mActivity;

	public ReviewAdapter(Activity ctx, List<WrongTopicInfo> listInfo) {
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
		// Holder pattern: the child views are found once and then reused through the row's tag.
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_review_list, null);
			holder = new ViewHolder();
			holder.review_tv_subject = (TextView) convertView.findViewById(R.id.review_tv_subject);
			holder.review_tv_createTime = (TextView) convertView.findViewById(R.id.review_tv_createTime);
			holder.review_photo = (ImageView) convertView.findViewById(R.id.review_photo);
			holder.review_nodePhoto = (ImageView) convertView.findViewById(R.id.review_nodePhoto);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		WrongTopicInfo wrongTopicInfo = listInfo.get(position);
		holder.review_tv_subject.setText(SubjectEnum.instanceOf(wrongTopicInfo.getSubject()).getText());
		holder.review_tv_createTime.setText(TimeUtils.convertTime(wrongTopicInfo.getCreateTime()));

		String photouri;
		// getPhotoPath is used as a local file path; if nothing is there, the photo id is
		// formatted into viewPhotoPath instead.
		if (new File(wrongTopicInfo.getPhotoPath()).exists()) {
			photouri = (wrongTopicInfo.getPhotoPath());
		} else {
			photouri = (mActivity.getString(R.string.viewPhotoPath, wrongTopicInfo.getPhotoId()));
		}
		MyApplication.bitmapUtils.display(holder.review_photo, photouri);
		// The node order counts from 1, so it is shifted down by one to index nodeImage; for
		// example, order 3 picks progress_3. Orders outside 1 to 5 index past the five-entry
		// array.
		holder.review_nodePhoto.setImageResource(nodeImage[ReviewNodeEnum.instanceOf(wrongTopicInfo.getReviewNode()).getOrder()-1]);

		return convertView;
	}

	/**
	 * Five progress images, in the same order as the 1-based review node orders.
	 */
	private int[] nodeImage = { R.drawable.progress_1, R.drawable.progress_2, R.drawable.progress_3, R.drawable.progress_4, R.drawable.progress_5 };

	class ViewHolder {
		TextView review_tv_subject;
		TextView review_tv_createTime;
		ImageView review_photo;
		ImageView review_nodePhoto;
	}
}
