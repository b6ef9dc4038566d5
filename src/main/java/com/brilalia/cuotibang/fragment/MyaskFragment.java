/*
 * Lists the user's asked questions from the local QuestionInfoDAO, paging with the shared offset
 * field and the shared questionList field. A pull refresh or a new-answer broadcast posts to the
 * question-list endpoint. The reply's rows are stored through the DAO, and then the screen is
 * rebuilt from the first local page. Login and logout broadcasts reset paging. Each reload and
 * each item click recomputes the shared ShowRedPoint.is_ask flag and redraws the indicator.
 * Clicking an item clears its new-answer mark and opens QuestionDetailActivity.
 */
package com.brilalia.cuotibang.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.activity.QuestionDetailActivity;
import com.brilalia.cuotibang.adapter.MyaskAdapter;
import com.brilalia.cuotibang.dao.QuestionInfoDAO;
import com.brilalia.cuotibang.entity.QuestionInfo;
import com.brilalia.cuotibang.myenum.QuestionStatusEnum;
import com.brilalia.cuotibang.util.CHttpUtils;
import com.brilalia.cuotibang.util.MessageRecieveManager;
import com.brilalia.cuotibang.util.ShowRedPoint;
import com.brilalia.cuotibang.util.UmengP;
import com.brilalia.cuotibang.util.UserInfo;
import com.brilalia.cuotibang.view.XListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyaskFragment extends Fragment {
	private Context context;
	@ViewInject(R.id.myask_pulllistview)
	private XListView myask_pulllistview;

	@ViewInject(R.id.mian_ib_back)
	private ImageButton mian_ib_back;
	@ViewInject(R.id.ll_no_data)
	private LinearLayout ll_no_data;
	private MyaskAdapter myListAdapter;
	private RefrashListener refrashListener;

	private QuestionInfoDAO questionDao;
	/**
	 * Rows shown on screen; reloads refill this list in place with clear/addAll, so the reference
	 * passed to MyaskAdapter keeps holding the current rows.
	 */
	private List<QuestionInfo> questionList = new ArrayList<QuestionInfo>();
	UserInfo userInfo;
	/**
	 * Row offset of the last loaded local page; reset to 0 on every full reload and raised by 10
	 * on each load-more.
	 */
	private int offset = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_myask, container,
				false);
		ViewUtils.inject(this, rootView);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		context = this.getActivity();
		// userInfo must be set before any saveQuestion call, because that call reads its Cookie
		// and userId.
		userInfo = UserInfo.getUserInfo(getActivity());
		questionDao = new QuestionInfoDAO(context);
		// Shows the stored first page at once, before any server reply arrives.
		questionList = questionDao.QueryPage(offset);
		if (questionList == null || questionList.size() == 0) {
			myask_pulllistview.setPullLoadEnable(false);
		} else {
			myask_pulllistview.setPullLoadEnable(true);
		}
		myask_pulllistview.setPullRefreshEnable(true);
		refrashListener = new RefrashListener();
		myask_pulllistview.setXListViewListener(refrashListener);
		myask_pulllistview.setOnItemClickListener(new MyItemclickListener());
		myListAdapter = new MyaskAdapter(getActivity(), questionList);
		// Calls saveQuestion directly, so a server fetch starts while the local rows are on
		// screen.
		refrashListener.onRefresh();
		myask_pulllistview.setAdapter(myListAdapter);
		// Recomputes the red-point flag from the DAO and redraws the indicator; the same pair
		// follows each sync, each return to view and each item click.
		ShowRedPoint.is_ask = questionDao.hasAnswer();
		ShowRedPoint.getPoint(getActivity()).updataRedPoint();
		// Registered here and unregistered in onDestroy; the receiver uses questionDao and
		// myListAdapter, so both must exist before it is registered.
		registerBoradcastReceiver();
		saveQuestion();
		updataAskTip();
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Login and logout both restart paging at the first local page; only login also
			// fetches from the server, while logout updates the empty tip directly.
			if (action.equals(MessageRecieveManager.ACTION_LOGIN)) {
				offset = 0;
				questionList.clear();
				questionList.addAll(questionDao.QueryPage(offset));
				myListAdapter.notifyDataSetChanged();
				saveQuestion();

			} else if (action.equals(MessageRecieveManager.ACTION_LOGOUT)) {
				offset = 0;
				questionList.clear();
				questionList.addAll(questionDao.QueryPage(offset));
				myListAdapter.notifyDataSetChanged();
				updataAskTip();
			} else if (action.equals(MessageRecieveManager.ACTION_NEW_ANSWER)) {
				// A new answer only starts a fetch; the list and the red point are updated in its
				// callback.
				saveQuestion();
			}
		}
	};

	private void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(MessageRecieveManager.ACTION_LOGIN);
		myIntentFilter.addAction(MessageRecieveManager.ACTION_LOGOUT);
		myIntentFilter.addAction(MessageRecieveManager.ACTION_NEW_ANSWER);
		getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The red point is recomputed each time the fragment becomes visible again.
		if (!hidden) {
			ShowRedPoint.is_ask = questionDao.hasAnswer();
			ShowRedPoint.getPoint(getActivity()).updataRedPoint();
		}
	}

	private void initListData() {
		if (questionList == null && questionList.size() == 0) {
			questionList = questionDao.QueryPage(0);
			myListAdapter.notifyDataSetChanged();
		}
	}

	@OnClick({ R.id.mian_ib_back })
	public void clickMethod(View view) {
		switch (view.getId()) {
		case R.id.mian_ib_back:
			// Records an analytics event only; nothing else happens on this click.
			MobclickAgent.onEvent(getActivity(), UmengP.wrong_ib_back);
			break;
		}
	}

	/**
	 * Posts userId with the session cookie, turns the reply into QuestionInfo rows, saves them
	 * through the DAO, then rebuilds the screen from the first local page; a failed request or a
	 * JSON error still shows the local first page.
	 */
	public void saveQuestion() {
		// This local list hides the field, so parsed rows reach the screen only through the DAO;
		// MyaskFragment.this.questionList names the displayed list.
		final List<QuestionInfo> questionList = new ArrayList<QuestionInfo>();
		RequestParams params = new RequestParams();
		params.addHeader("Cookie", userInfo.Cookie);
		params.addHeader("Requested-With", "Terminal");
		params.addBodyParameter("userId", userInfo.userId);

		new CHttpUtils(getActivity()) {

			@Override
			public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
				// Stops the refresh indicator whatever the response is. It runs again after the
				// list has been rebuilt.
				onLoad();
				if (isOk) {
					JSONObject ListJson;
					try {
						ListJson = jsonObject.getJSONObject("data");
						JSONArray jsonArray = ListJson.getJSONArray("list");
						for (int i = 0; i < jsonArray.length(); i++) {
							QuestionInfo questionInfo = new QuestionInfo();
							JSONObject quedtionJson = jsonArray
									.getJSONObject(i);
							String questionId = quedtionJson
									.getString("questionId");
							String belongUserId = quedtionJson
									.getString("belongUserId");
							String photoId = quedtionJson.getString("photoId");
							String belongGrade = quedtionJson
									.getString("belongGrade");
							String belongSubject = quedtionJson
									.getString("belongSubject");
							String remark = quedtionJson.getString("remark");

							String questionStatus = quedtionJson
									.getString("questionStatus");
							Boolean hasNewAnswer = quedtionJson
									.getBoolean("hasNewAnswer");
							Long createTime = quedtionJson
									.getLong("createTime");
							// org.json's get returns JSONObject.NULL for a JSON null, and its
							// string form is "null"; e.g. changeTime null leaves the value null
							// and skips setChangeTime, while 1500 becomes 1500L; a missing key
							// throws and lands in the catch.
							Object objectLong = quedtionJson.get("changeTime");
							Long changeTime = null;
							if (objectLong != null) {
								String valueOf = String.valueOf(objectLong);
								if (!valueOf.equals("null")) {
									changeTime = Long.valueOf(valueOf);
								}
							}

							questionInfo.setId(questionId);
							questionInfo.setUserId(belongUserId);
							questionInfo.setPhotoId(photoId);
							questionInfo.setGrade(belongGrade);
							questionInfo.setSubject(belongSubject);
							questionInfo.setRemark(remark);
							questionInfo.setCreateTime(createTime);
							if (changeTime != null) {
								questionInfo.setChangeTime(changeTime);
							}
							questionInfo.setHasNewAnswer(hasNewAnswer);
							questionInfo.setStatus(questionStatus);
							// The sort order comes from the status string through
							// QuestionStatusEnum.
							questionInfo
									.setOrder(QuestionStatusEnum.instanceOf(
											questionStatus).getOrder());
							questionList.add(questionInfo);
						}
						// Nothing is written when the reply list is empty, and rows already stored
						// stay as they are.
						if (questionList != null && questionList.size() > 0) {
							questionDao.saveOrUpdateAll(questionList);
						}
						// After a sync the screen restarts at the first local page, dropping any
						// pages that load-more had added.
						offset = 0;
						MyaskFragment.this.questionList.clear();
						MyaskFragment.this.questionList.addAll(questionDao
								.QueryPage(offset));
						myListAdapter.notifyDataSetChanged();
						myask_pulllistview.setPullLoadEnable(MyaskFragment.this.questionList.size() > 0);
						ShowRedPoint.is_ask = questionDao.hasAnswer();
						ShowRedPoint.getPoint(MyaskFragment.this.getActivity())
								.updataRedPoint();
						updataAskTip();
						onLoad();
					} catch (JSONException e) {
						// A parse error is thrown inside the loop, before saveOrUpdateAll, so
						// nothing from this reply is stored; the screen shows the stored first
						// page, and load-more is enabled only if that page has rows.
						offset = 0;
						MyaskFragment.this.questionList.clear();
						MyaskFragment.this.questionList.addAll(questionDao
								.QueryPage(offset));
						if (MyaskFragment.this.questionList == null || MyaskFragment.this.questionList.size() <= 0) {
							myask_pulllistview.setPullLoadEnable(false);
						} else {
							myask_pulllistview.setPullLoadEnable(true);
						}
						onLoad();
					}

				} else {
					// A failed request takes the same fallback to the stored first page.
					offset = 0;
					MyaskFragment.this.questionList.clear();
					MyaskFragment.this.questionList.addAll(questionDao
							.QueryPage(offset));
					if (MyaskFragment.this.questionList == null || MyaskFragment.this.questionList.size() <= 0) {
						myask_pulllistview.setPullLoadEnable(false);
					} else {
						myask_pulllistview.setPullLoadEnable(true);
					}
					onLoad();
				}
			}
		}.execute(HttpRequest.HttpMethod.POST, getString(R.string.getQuestionList), params);
	}

	/**
	 * The no-data layout is visible exactly when questionList is empty.
	 */
	private void updataAskTip() {
		if (questionList.size() == 0) {
			ll_no_data.setVisibility(View.VISIBLE);
		} else {
			ll_no_data.setVisibility(View.GONE);
		}
	}

	/**
	 * Ends both the refresh and load-more indicators and stamps the refresh label; it runs on
	 * every exit path of a fetch and after each load-more.
	 */
	private void onLoad() {
		updataAskTip();
		myListAdapter.notifyDataSetChanged();
		myask_pulllistview.stopRefresh();
		myask_pulllistview.stopLoadMore();
		myask_pulllistview.setRefreshTime("刚刚");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerBoradcastReceiver in onActivityCreated.
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	/** 下拉刷新 加载更多 **/
	private class RefrashListener implements XListView.IXListViewListener {

		@Override
		public void onRefresh() {
			saveQuestion();
		}

		@Override
		public void onLoadMore() {
			// Example: from offset 0, one load-more asks for QueryPage(10) and appends whatever
			// rows it returns; the next load-more asks for QueryPage(20).
			offset = offset + 10;
			questionList.addAll(questionDao.QueryPage(offset));
			myListAdapter.notifyDataSetChanged();
			onLoad();
		}
	}

	private class MyItemclickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Hides this row's red point at once, before the adapter redraws.
			view.findViewById(R.id.ask_redpoint).setVisibility(View.GONE);
			// The list index is one less than the clicked position, so position 1 maps to
			// questionList.get(0).
			QuestionInfo questionInfo = questionList.get(position - 1);
			// Clearing hasNewAnswer is saved through the DAO, so hasAnswer() below no longer
			// counts this question.
			if (questionInfo.isHasNewAnswer()) {
				questionList.get(position - 1).setHasNewAnswer(false);
				questionDao.update(questionList.get(position - 1));
				myListAdapter.notifyDataSetChanged();
			}
			ShowRedPoint.is_ask = questionDao.hasAnswer();
			ShowRedPoint.getPoint(getActivity()).updataRedPoint();
			Intent intent = new Intent(getActivity(),
					QuestionDetailActivity.class);
			// The clicked row is handed to QuestionDetailActivity as the "questionInfo" extra.
			intent.putExtra("questionInfo", questionInfo);
			getActivity().startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page-start and page-end analytics calls are paired across onResume and onPause.
		MobclickAgent.onPageStart(UmengP.issues_list);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(UmengP.issues_list);
	}
}
