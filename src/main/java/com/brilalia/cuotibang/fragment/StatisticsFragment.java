/*
 * Shows the user's nickname and username, the total number of stored wrong topics, and the count
 * for each subject and each wrong type, all read from WrongTopicInfoDAO. Each count view's layout
 * hint serves as its query key. initData fills every view when the activity is created and again
 * each time the fragment is shown.
 */
package com.brilalia.cuotibang.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.dao.WrongTopicInfoDAO;
import com.brilalia.cuotibang.util.UmengP;
import com.brilalia.cuotibang.util.UserInfo;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

public class StatisticsFragment extends Fragment {
	UserInfo userInfo;
	@ViewInject(R.id.stat_username)
	private TextView stat_username;
	@ViewInject(R.id.stat_nickname)
	private TextView stat_nickname;
	@ViewInject(R.id.stat_totalcount)
	private TextView stat_totalcount;

	/**
	 * Field names are labels only; each query key is the view's layout hint, so the hint, not the
	 * field name, decides which subject is counted.
	 */
	@ViewInject(R.id.stat_count_1)
	private TextView stat_count_math;
	@ViewInject(R.id.stat_count_2)
	private TextView stat_count_chinese;
	@ViewInject(R.id.stat_count_3)
	private TextView stat_count_english;
	@ViewInject(R.id.stat_count_4)
	private TextView stat_count_physics;
	@ViewInject(R.id.stat_count_5)
	private TextView stat_count_chemistry;
	@ViewInject(R.id.stat_count_6)
	private TextView stat_count_biology;
	@ViewInject(R.id.stat_count_7)
	private TextView stat_count_politics;
	@ViewInject(R.id.stat_count_8)
	private TextView stat_count_history;
	@ViewInject(R.id.stat_count_9)
	private TextView stat_count_geography;
	@ViewInject(R.id.stat_count_10)
	private TextView stat_count_other;

	/**
	 * These six views are queried by wrong type, again keyed by each view's hint.
	 */
	@ViewInject(R.id.stat_count_b_1)
	private TextView stat_count_check_error;
	@ViewInject(R.id.stat_count_b_2)
	private TextView stat_count_blurry_memory;
	@ViewInject(R.id.stat_count_b_3)
	private TextView stat_count_calculate_error;
	@ViewInject(R.id.stat_count_b_4)
	private TextView stat_count_think_error;
	@ViewInject(R.id.stat_count_b_5)
	private TextView stat_count_careless;
	@ViewInject(R.id.stat_count_b_6)
	private TextView stat_count_b_other;

	/**
	 * Created again on every initData call.
	 */
	private WrongTopicInfoDAO dao;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_statistics,
				container, false);
		ViewUtils.inject(this, rootView);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// userInfo must be loaded before initData, because initData reads its nickname and
		// username.
		userInfo = UserInfo.getUserInfo(getActivity());
		initData();
	}

	private void initData() {

		stat_nickname.setText(userInfo.nickname);
		stat_username.setText(userInfo.username);
		dao = new WrongTopicInfoDAO(getActivity());
		// Example: with 12 stored topics the text becomes "已录入12题".
		stat_totalcount.setText("已录入" + dao.queryTotalCount() + "题");

		setSubjectCount(stat_count_math);
		setSubjectCount(stat_count_chinese);
		setSubjectCount(stat_count_english);
		setSubjectCount(stat_count_physics);
		setSubjectCount(stat_count_chemistry);
		setSubjectCount(stat_count_biology);
		setSubjectCount(stat_count_politics);
		setSubjectCount(stat_count_history);
		setSubjectCount(stat_count_geography);
		setSubjectCount(stat_count_other);
		setWrongTypeCount(stat_count_check_error);
		setWrongTypeCount(stat_count_blurry_memory);
		setWrongTypeCount(stat_count_calculate_error);
		setWrongTypeCount(stat_count_think_error);
		setWrongTypeCount(stat_count_careless);
		setWrongTypeCount(stat_count_b_other);

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Counts are recomputed each time the fragment is shown again, so entries added in the
		// meantime appear.
		if (!hidden) {
			initData();
		}
	}

	private void setSubjectCount(TextView tv) {
		// Each view needs a hint in the layout, since getHint() returns null when none is set;
		// e.g. if the hint's subject has 3 stored topics, the text becomes "3题".
		String subject = tv.getHint().toString();
		long count = dao.querySubjectCount(subject);
		tv.setText(count + "题");
	}

	private void setWrongTypeCount(TextView tv) {
		// Same hint-as-key scheme as setSubjectCount, but queried by wrong type.
		String wrong_type = tv.getHint().toString();
		long count = dao.queryWrongTypeCount(wrong_type);
		tv.setText(count + "题");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page-start and page-end analytics calls are paired across onResume and onPause.
		MobclickAgent.onPageStart(UmengP.Statistics);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(UmengP.Statistics);
	}

}
