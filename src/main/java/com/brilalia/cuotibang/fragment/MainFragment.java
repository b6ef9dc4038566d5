/*
 * Shows two swipeable lists of wrong-topic records read from a local DAO: every record for the
 * user, and the records due for review at the current time. An indicator bar under two tab titles
 * follows the pager. Tapping a row opens a detail activity, and its return re-queries both lists
 * and uploads records flagged as changed. A long press opens a delete popup that removes the
 * record locally and posts the removal to the server. The floating button starts the camera and
 * hands the photo to a cropping activity. Login and logout broadcasts re-query both lists, and
 * login also downloads server records that are missing locally.
 */
package com.brilalia.cuotibang.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brilalia.cuotibang.MyApplication;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.activity.CroperActivity;
import com.brilalia.cuotibang.activity.WrongTopicInfoDetailActivity;
import com.brilalia.cuotibang.adapter.MyPagerAdapter;
import com.brilalia.cuotibang.adapter.ReviewAdapter;
import com.brilalia.cuotibang.dao.WrongTopicInfoDAO;
import com.brilalia.cuotibang.entity.WrongTopicInfo;
import com.brilalia.cuotibang.myenum.SubjectEnum;
import com.brilalia.cuotibang.util.CHttpUtils;
import com.brilalia.cuotibang.util.DensityUtils;
import com.brilalia.cuotibang.util.MessageRecieveManager;
import com.brilalia.cuotibang.util.ScreenUtils;
import com.brilalia.cuotibang.util.ShowRedPoint;
import com.brilalia.cuotibang.util.UmengP;
import com.brilalia.cuotibang.util.UserInfo;
import com.brilalia.cuotibang.view.FloatingActionButton;
import com.brilalia.cuotibang.view.MyRadioGroup;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment implements OnClickListener {

	/**
	 * Written in onPageSelected with the selected page index, 0 or 1; it is public and static, so
	 * other classes can read it without an instance.
	 */
	public static int PagePositon = 0;
	/**
	 * Half the screen width in pixels, set in initData; it sizes the indicator bitmap and drives
	 * its translation, and it is static so it is shared across instances.
	 */
	private static int tabWidth;
	/**
	 * These fields are filled by ViewUtils.inject in onCreateView from the fragment's own layout
	 * and stay null before then.
	 */
	@ViewInject(R.id.main_viewpager)
	private ViewPager main_viewpager;
	@ViewInject(R.id.main_title1)
	private TextView main_title1;
	@ViewInject(R.id.main_title2)
	private TextView main_title2;
	@ViewInject(R.id.tab_indictor)
	private ImageView tab_indictor;
	@ViewInject(R.id.fabbutton)
	FloatingActionButton fabbutton;

	/**
	 * Request codes passed to startActivityForResult and dispatched in onActivityResult; they must
	 * stay distinct so each result reaches its branch.
	 */
	private static final int SEEDETAIL = 1;
	private static final int TAKEPHOTO = 2;
	private static final int INSER = 4;

	/**
	 * These list views live in the pager pages inflated in initData, not in the fragment layout.
	 */
	ListView review_lv, today_lv;
	/**
	 * The adapters hold these exact list objects, so every refresh clears and refills them instead
	 * of reassigning, then calls notifyDataSetChanged.
	 */
	private List<WrongTopicInfo> reviewListInfo;
	private List<WrongTopicInfo> reviewTodayListInfo;
	/**
	 * reviewDao is recreated in initReview and updataReview; wrongDao is a separate instance used
	 * only to mark uploaded records as unchanged.
	 */
	private WrongTopicInfoDAO reviewDao;
	private Context context;

	/**
	 * The title views are looked up in the host activity's view tree, so the activity layout must
	 * contain these ids or later calls on them throw NullPointerException.
	 */
	LinearLayout title_ll_container;

	TextView main_tv_title;
	ImageView main_iv_triangle;
	/**
	 * Both popups are built on first use and reused afterwards.
	 */
	private PopupWindow popupQuery;
	private PopupWindow popupDelete;

	LinearLayout ll_review_no_data, ll_today_review_no_data;

	ReviewAdapter reviewListAdapter;
	TextView tv_title_today_review;
	ReviewAdapter reviewTodayListAdapter;
	WrongTopicInfoDAO wrongDao;

	private DisplayMetrics dm = new DisplayMetrics();

	/**
	 * Set by the item click listeners just before TopicInfoDetail reads it: true from the today
	 * list, false from the full list.
	 */
	private boolean needAddRevieNode = false;

	UserInfo userInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view itself.
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);
		// Fills the @ViewInject fields and binds onTitleClick through its @OnClick annotation.
		ViewUtils.inject(this, rootView);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Cached so the DAO and the popups can use it outside callbacks that receive a context.
		context = getActivity();
		userInfo = UserInfo.getUserInfo(getActivity());
		wrongDao = new WrongTopicInfoDAO(context);

		// Done here rather than in onCreateView because the activity's content view exists by this
		// point.
		title_ll_container = (LinearLayout) getActivity().findViewById(R.id.title_ll_container);
		main_tv_title = (TextView) getActivity().findViewById(R.id.main_tv_title);
		main_iv_triangle = (ImageView) getActivity().findViewById(R.id.main_iv_triangle);
		tv_title_today_review = (TextView) getActivity().findViewById(R.id.tv_title_today_review);

		// Page 0 is shown first, so the title container starts out opening the filter popup;
		// switching to page 1 removes this listener.
		title_ll_container.setOnClickListener(new QueryOnClickListener());

		// 设置是否显示复习今日的红点
		ShowRedPoint.getPoint(getActivity()).setReviewToday(main_title2);

		// The order matters: initData creates the list views and no-data layouts that the next two
		// calls fill, and initReviewToday uses the reviewDao that initReview creates.
		initData(); // 初始化ViewPager
		initReview(); // 填充复习数据
		initReviewToday(); // 填充今日要复习数据
		// Registered last so that a broadcast arriving later finds both adapters built; onDestroy
		// unregisters it.
		registerBoradcastReceiver();
	}

	/**
	 * 注册广播（用于监听用户的登录和注销）
	 */
	private void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(MessageRecieveManager.ACTION_LOGIN);
		myIntentFilter.addAction(MessageRecieveManager.ACTION_LOGOUT);
		getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * Each branch refreshes the full list, the today list and the today tip; only login also
	 * downloads server records, which refreshes again after saving.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Actions other than login and logout fall through both branches and are ignored.
			if (action.equals(MessageRecieveManager.ACTION_LOGIN)) {
				// 更新复习列表
				updataReview();
				// 更新今日要复习列表
				updataReviewToday();
				// 更新今日要复习底下的文字提示
				updataReviewTodayTip();
				// 下载错题
				downloadWrong();
			} else if (action.equals(MessageRecieveManager.ACTION_LOGOUT)) {
				// 更新复习列表
				updataReview();
				// 更新今日要复习列表
				updataReviewToday();
				// 更新今日要复习底下的文字提示
				updataReviewTodayTip();
			}
		}
	};

	/**
	 * 初始化 ViewPager
	 */
	private void initData() {
		// 得到显示屏的宽度
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// For example, a 1080-pixel-wide screen gives a tabWidth of 540.
		tabWidth = dm.widthPixels / 2;

		// 设置ViewPager
		main_viewpager.setOnPageChangeListener(new MyPageChangeListener());
		ArrayList<View> list = new ArrayList<View>();
		LayoutInflater mli = LayoutInflater.from(getActivity());
		// Page 0 is the full list and page 1 the today list, matching the switch cases in
		// MyPageChangeListener.
		View vi0 = mli.inflate(R.layout.fragment_review, null);
		View vi1 = mli.inflate(R.layout.fragment_todat_review, null);
		review_lv = (ListView) vi0.findViewById(R.id.review_lv);
		ll_review_no_data = (LinearLayout) vi0.findViewById(R.id.ll_review_no_data);
		// The floating button is bound to the list on the visible page and is rebound in
		// onPageSelected.
		fabbutton.listenTo(review_lv);
		today_lv = (ListView) vi1.findViewById(R.id.today_lv);
		ll_today_review_no_data = (LinearLayout) vi1.findViewById(R.id.ll_today_review_no_data);

		list.add(vi0);
		list.add(vi1);
		main_viewpager.setAdapter(new MyPagerAdapter(list));

		// 按半屏宽度截取指示条图片
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_line);
		// Takes the top-left (tabWidth - 1) by 4 pixels of the drawable, for example 539 by 4 when
		// tabWidth is 540; the drawable must be at least that large or createBitmap throws
		// IllegalArgumentException.
		Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, tabWidth - 1, 4);
		tab_indictor.setImageBitmap(b);
	}

	/**
	 * 初始化【全部题目】的数据
	 */
	private void initReview() {
		reviewDao = new WrongTopicInfoDAO(context);
		// Lists every record through findAllOrderBy with the current time in milliseconds.
		reviewListInfo = reviewDao.findAllOrderBy(Calendar.getInstance().getTimeInMillis());
		reviewListAdapter = new ReviewAdapter(getActivity(), reviewListInfo);
		review_lv.setAdapter(reviewListAdapter);
		// The click listener passes this same list to the detail screen, so row positions line up
		// with list indexes.
		review_lv.setOnItemClickListener(new reviewItemClickListener());

		updataReviewTip();

		// ListView的长按事件（弹出popwindow）
		review_lv.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The parameter shadows the field, hence the qualified name; onClick reads this
				// index when delete is confirmed.
				MainFragment.this.position = position;
				// The popup and its dismiss listener are created once; later long presses only
				// show it again.
				if (popupDelete == null) {
					initDelete();
					popupDelete.setOnDismissListener(new OnDismissListener() {

						@Override
						public void onDismiss() {
							// popup消失之后屏幕也变亮
							ScreenUtils.toggleScreenBackground(getActivity(), true);
						}
					});
				}

				// popup打开后屏幕也变暗
				ScreenUtils.toggleScreenBackground(getActivity(), false);

				popupDelete.showAtLocation(parent, Gravity.CENTER, 0, 0);
				// Returning true consumes the long press so no item click follows it.
				return true;
			}
		});
	}

	/**
	 * 判断 【全部题目】列表底部是否需要显示文字提示
	 */
	private void updataReviewTip() {
		// An empty list shows the no-data tip, any other size hides it.
		if (reviewListInfo.size() == 0) {
			ll_review_no_data.setVisibility(View.VISIBLE);
		} else {
			ll_review_no_data.setVisibility(View.GONE);
		}
	}

	/**
	 * 更新是否需要显示【今日复习】的红点
	 */
	private void updataReviewTodayRedPoint() {
		if (reviewTodayListInfo.size() == 0) {
			// Static flag read by ShowRedPoint; updataRedPoint then redraws the dot from it.
			ShowRedPoint.is_reviewToday = false;
		} else {
			ShowRedPoint.is_reviewToday = true;
		}
		ShowRedPoint.getPoint(getActivity()).updataRedPoint();
	}

	/**
	 * 初始化今天应该复习的数据
	 */
	private void initReviewToday() {
		// Selects records due for review at the current time; it needs reviewDao, which initReview
		// sets first.
		reviewTodayListInfo = reviewDao.findNeedReview(Calendar.getInstance().getTimeInMillis());
		reviewTodayListAdapter = new ReviewAdapter(getActivity(), reviewTodayListInfo);
		today_lv.setAdapter(reviewTodayListAdapter);
		today_lv.setOnItemClickListener(new reviewTodayItemClickListener());

		// 更新【今日复习】列表底部的文字提示
		updataReviewTodayTip();
		// 更新【今日复习红点】
		updataReviewTodayRedPoint();
	}

	/**
	 * 重新刷新【 全部题目 】全部数据 (刷新标题栏)
	 */
	private void updataReview() {
		reviewDao = new WrongTopicInfoDAO(getActivity());
		// 刷新整个列表
		reviewListInfo.clear();
		reviewListInfo.addAll(reviewDao.findAllOrderBy(Calendar.getInstance().getTimeInMillis()));
		reviewListAdapter.notifyDataSetChanged();

		// 同时重置标题文字
		main_tv_title.setText("全部题目");

		updataReviewTip();
	}

	/**
	 * 重新刷新【 今日复习 】全部数据 (刷新标题栏)
	 */
	private void updataReviewToday() {
		// 刷新整个列表
		reviewTodayListInfo.clear();
		// Uses whichever reviewDao initReview or updataReview last created.
		reviewTodayListInfo.addAll(reviewDao.findNeedReview(Calendar.getInstance().getTimeInMillis()));
		reviewTodayListAdapter.notifyDataSetChanged();

		updataReviewTodayTip();
		updataReviewTodayRedPoint();
	}

	/**
	 * 判断【今日复习】列表底部是否需要显示文字提示
	 */
	private void updataReviewTodayTip() {
		if (reviewTodayListInfo.size() == 0) {
			ll_today_review_no_data.setVisibility(View.VISIBLE);
		} else {
			ll_today_review_no_data.setVisibility(View.GONE);
		}
	}

	@OnClick({ R.id.main_title1, R.id.main_title2, R.id.fabbutton })
	public void onTitleClick(View view) {
		switch (view.getId()) {
		case R.id.main_title1:
			main_viewpager.setCurrentItem(0); // 跳转到第一页（全部题目）
			// Clearing or setting this listener here matches what onPageSelected does on a page
			// change.
			title_ll_container.setOnClickListener(new QueryOnClickListener());
			break;
		case R.id.main_title2:
			main_viewpager.setCurrentItem(1); // 跳转到第二页（今日复习）
			title_ll_container.setOnClickListener(null);
			break;
		case R.id.fabbutton:
			// 跳转到相机
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full-size photo to a fixed temp file, and onActivityResult
			// reads the same path, so both places must name the same file.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(MyApplication.FILE_PATH_TEMP, "cuotibang.jpg")));
			startActivityForResult(intent, TAKEPHOTO);
			// 友盟统计
			MobclickAgent.onEvent(getActivity(), UmengP.wrong_add);
			break;
		default:
			break;
		}
	}

	/**
	 * ViewPager 改变监听器
	 */
	private class MyPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
			// position is the left page of the scroll and offset runs from 0 to 1; with tabWidth
			// 540, position 0 and offset 0.5 move the bar 270 pixels, and position 1 with offset 0
			// moves it 540.
			Matrix matrix = new Matrix();
			switch (position) {
			case 0:
				matrix.setTranslate(0, 0);
				break;
			case 1:
				matrix.setTranslate(tabWidth, 0);
				break;
			}
			// Adds the in-progress scroll distance on top of the base offset of the left page.
			matrix.postTranslate(tabWidth * offset, 0);
			tab_indictor.setImageMatrix(matrix);
		}

		@Override
		public void onPageSelected(int position) {
			PagePositon = position;
			// Both titles are reset to the normal color before the selected one is turned green;
			// the selected title is also made unclickable.
			main_title1.setTextColor(getResources().getColor(R.color.text_nomal));
			main_title2.setTextColor(getResources().getColor(R.color.text_nomal));

			switch (position) {
			case 0:
				main_title1.setTextColor(getResources().getColor(R.color.green));
				main_title1.setClickable(false);
				main_title2.setClickable(true);

				main_tv_title.setVisibility(View.VISIBLE);
				main_iv_triangle.setVisibility(View.VISIBLE);
				tv_title_today_review.setVisibility(View.GONE);// 文字"复习今日"
				fabbutton.listenTo(review_lv);

				title_ll_container.setOnClickListener(new QueryOnClickListener());

				break;
			case 1:
				main_title2.setTextColor(getResources().getColor(R.color.green));
				main_title1.setClickable(true);
				main_title2.setClickable(false);

				main_tv_title.setVisibility(View.GONE);
				main_iv_triangle.setVisibility(View.GONE);
				tv_title_today_review.setVisibility(View.VISIBLE);// 文字"复习今日"
				fabbutton.listenTo(today_lv);

				// Without this listener the filter popup cannot be opened while the today page is
				// shown.
				title_ll_container.setOnClickListener(null);
				// 友盟统计
				MobclickAgent.onEvent(getActivity(), UmengP.wrong_review_today);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 点击标题文字后的点击监听（用于显示隐藏PopupWindow）
	 */
	class QueryOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Built lazily on the first tap and reused afterwards.
			if (popupQuery == null) {
				intiQuery();// 实例化popupQuery
			}
			// The triangle points up while the popup is open; the dismiss listener and the submit
			// button set it back down.
			main_iv_triangle.setImageResource(R.drawable.triangle_black_up);
			popupQuery.showAsDropDown(v);

			ScreenUtils.toggleScreenBackground(getActivity(), false);
		}
	}

	/**
	 * 
	 * @方法描述：初始化筛选触发的弹窗
	 */
	String querySubject = "全部";
	/**
	 * Both selections start at the literal the submit handler compares against, so an untouched
	 * group adds no clause; the radio listeners overwrite them with the checked button's text.
	 */
	String queryWrongType = "全部";

	private void intiQuery() {
		View rootView = View.inflate(getActivity(), R.layout.item_home_select, null);
		popupQuery = new PopupWindow(rootView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		MyRadioGroup review_mrg_subject = (MyRadioGroup) rootView.findViewById(R.id.review_mrg_subject);
		review_mrg_subject.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(MyRadioGroup group, int checkedId) {
				RadioButton querySubjectRB = (RadioButton) group.findViewById(checkedId);
				querySubject = querySubjectRB.getText().toString();
			}
		});
		MyRadioGroup review_mrg_wrongtype = (MyRadioGroup) rootView.findViewById(R.id.review_mrg_wrongtype);
		review_mrg_wrongtype.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(MyRadioGroup group, int checkedId) {
				RadioButton queryWrongTypeRB = (RadioButton) group.findViewById(checkedId);
				queryWrongType = queryWrongTypeRB.getText().toString();
			}
		});

		Button home_select_bt_submit = (Button) rootView.findViewById(R.id.home_select_bt_submit);
		home_select_bt_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 友盟统计
				MobclickAgent.onEvent(getActivity(), UmengP.wrong_select);

				StringBuffer sb = new StringBuffer();
				// Every filtered query is limited to the current user's id.
				Selector selector = Selector.from(WrongTopicInfo.class).where("userId", "=", userInfo.userId);
				// Each non-default selection adds one clause and appends its label to the title
				// text, and the wrong-type text is mapped through SubjectEnum.instanceOfText to
				// the enum name stored in the subject column.
				if (!querySubject.equals("全部")) {
					selector.and("isEmphasis", "=", true);
					sb.append("重点");
				}
				if (!queryWrongType.equals("全部")) {
					selector.and("subject", "=", SubjectEnum.instanceOfText(queryWrongType).name());
					sb.append(queryWrongType);
				}

				// When neither group was changed the buffer is empty and the default title is
				// restored.
				if (!TextUtils.isEmpty(sb.toString())) {
					main_tv_title.setText(sb.toString());
				} else {
					main_tv_title.setText("全部题目");
				}

				// Appended as a raw SQL expression: fewer reviews first, then newest createTime
				// first.
				selector.expr(" ORDER BY reviewCount " + ", createTime DESC");
				// The filter result replaces the full list in place; a later updataReview reloads
				// it unfiltered and resets the title.
				reviewListInfo.clear();
				reviewListInfo.addAll(reviewDao.queryByQuery(selector));
				reviewListAdapter.notifyDataSetChanged();
				main_iv_triangle.setImageResource(R.drawable.triangle_black_down);

				updataReviewTip();
				popupQuery.dismiss();
			}
		});

		// Focusable so the popup takes key events such as back, and the background drawable is set
		// alongside the touch settings.
		popupQuery.setFocusable(true);
		popupQuery.setBackgroundDrawable(new BitmapDrawable());
		popupQuery.setOutsideTouchable(false);
		popupQuery.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// popup消失之后屏幕也变亮
				ScreenUtils.toggleScreenBackground(getActivity(), true);
				main_iv_triangle.setImageResource(R.drawable.triangle_black_down);
			}
		});
	}

	/**
	 * 
	 * @方法描述：初始化长按的弹出屏幕
	 */
	private void initDelete() {
		// Both buttons route to this fragment's onClick, which tells them apart by id.
		View rootView = View.inflate(context, R.layout.popw_detail_delete, null);
		Button detail_delete_delete = (Button) rootView.findViewById(R.id.detail_delete_delete);
		detail_delete_delete.setOnClickListener(this);
		Button detail_delete_cancel = (Button) rootView.findViewById(R.id.detail_delete_cancel);
		detail_delete_cancel.setOnClickListener(this);

		// Converts 230 dp to pixels for the popup width; the height wraps the content.
		popupDelete = new PopupWindow(rootView, DensityUtils.dp2px(context, 230), LayoutParams.WRAP_CONTENT);
		popupDelete.setFocusable(true);
		popupDelete.setBackgroundDrawable(new BitmapDrawable());
		popupDelete.setOutsideTouchable(true);

	}

	/**
	 * 点击PopWindow触发的动作
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_delete_cancel:// 取消按钮按下
			popupDelete.dismiss();
			break;
		case R.id.detail_delete_delete:// 确定按钮按下
			// Uses the index from the last long press, and reads the record before removing it so
			// its id can be sent afterwards.
			WrongTopicInfo wrongTopicInfo = reviewListInfo.get(position);
			reviewListInfo.remove(position);
			// Deletes locally and refreshes the screen before posting; the server callback does
			// nothing with the result, so the local deletion stands either way.
			reviewDao.delete(wrongTopicInfo);
			popupDelete.dismiss();
			reviewListAdapter.notifyDataSetChanged();

			// 更新复习列表
			updataReviewTip();
			// 更新今日复习
			updataReviewToday();

			// 向服务器发送删除消息
			RequestParams params = new RequestParams();
			// The session cookie from UserInfo is sent as a header with the removal request.
			params.addHeader("Cookie", userInfo.Cookie);
			params.addHeader("Requested-With", "Terminal");
			params.addBodyParameter("wrongTopicId", wrongTopicInfo.getId());
			CHttpUtils cHttpUtils = new CHttpUtils(getActivity()) {

				@Override
				public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
					if (isOk) {
					}
				}
			};
			cHttpUtils.execute(HttpMethod.POST, getString(R.string.removeWrong), params);
			break;
		default:
			break;
		}
	}

	/**
	 * 长按选中的条目位置
	 */
	int position = 0;

	/**
	 * 活动结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SEEDETAIL:
			// Runs for any result code, so returning from the detail screen always re-queries and
			// uploads.
			senddetail();// 重新刷新列表
			break;
		case TAKEPHOTO:
			// A canceled photo does nothing; a taken photo is passed on to cropping.
			if (resultCode == Activity.RESULT_OK) {
				File temp = new File(MyApplication.FILE_PATH_TEMP, "cuotibang.jpg");
				startPhotoZoom(Uri.fromFile(temp));// 进行切图
			}
			break;
		case INSER:
			// A finished crop reloads the full list, and a canceled crop relaunches the camera
			// with the same temp file, so the flow loops until the camera itself is canceled.
			if (resultCode == Activity.RESULT_OK) {
				updataReview();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// 跳转到相机
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(MyApplication.FILE_PATH_TEMP, "cuotibang.jpg")));
				startActivityForResult(intent, TAKEPHOTO);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The cast requires the runtime list to be Serializable; the list object itself is passed, not
	 * a filtered copy.
	 */
	private void TopicInfoDetail(List<WrongTopicInfo> listInfo, int position) {
		Intent intent = new Intent(context, WrongTopicInfoDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("needAddRevieNode", needAddRevieNode);
		bundle.putSerializable("infoList", (Serializable) listInfo);
		intent.putExtras(bundle);
		// The position lets the detail screen open at the tapped item within the passed list.
		intent.putExtra("position", position);
		startActivityForResult(intent, SEEDETAIL);
	}

	private class reviewItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			needAddRevieNode = false;// 点击全部题目的item，查看详情不用增加复习记录
			TopicInfoDetail(reviewListInfo, position);
		}

	}

	private class reviewTodayItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			needAddRevieNode = true;// 点击今日复习题目的item,需要查询的时候添加复习记录
			TopicInfoDetail(reviewTodayListInfo, position);
		}
	}

	/**
	 * @方法描述：发送到服务器
	 */
	private void senddetail() {
		// Both lists are re-queried before uploading, so the screen reflects edits made on the
		// detail screen.
		updataReview();
		updataReviewToday();

		List<WrongTopicInfo> findAllChanged = reviewDao.findAllChanged();
		for (final WrongTopicInfo wrongTopicInfo : findAllChanged) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("userId", userInfo.userId);
			params.addBodyParameter("wrongTopicId", wrongTopicInfo.getId());
			String wrongType = wrongTopicInfo.getWrongType();
			// wrongType is left out when it is empty or holds the literal text null.
			if (!TextUtils.isEmpty(wrongType) && !"null".equals(wrongType)) {
				params.addBodyParameter("wrongType", wrongType);
			}
			params.addBodyParameter("remark", wrongTopicInfo.getRemark());
			params.addBodyParameter("isEmphasis", wrongTopicInfo.isEmphasis() + "");
			params.addBodyParameter("isQuestion", wrongTopicInfo.isQuestion() + "");
			params.addBodyParameter("relativeQuestionId", wrongTopicInfo.getRelativedQuestionId());
			params.addBodyParameter("reviewNode", wrongTopicInfo.getReviewNode());
			params.addBodyParameter("reviewCount", wrongTopicInfo.getReviewCount() + "");
			params.addBodyParameter("nextReviewTime", wrongTopicInfo.getNextReviewTime() + "");
			params.addBodyParameter("lastReviewTime", wrongTopicInfo.getLastReviewTime() + "");

			CHttpUtils cHttpUtils = new CHttpUtils(getActivity()) {

				@Override
				public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
					if (isOk) {
						// Only a successful upload clears the change flag and saves it through
						// wrongDao; a failed record stays flagged and is sent again on the next
						// return from the detail screen.
						wrongTopicInfo.setChange(false);
						wrongDao.update(wrongTopicInfo);
					}
				}
			};
			cHttpUtils.execute(HttpMethod.POST, getString(R.string.syncWrongInfos), params);
		}

	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent(getActivity(), CroperActivity.class);
		// The crop activity receives the file path and replies with the INSER request code.
		intent.putExtra("inputPath", uri.getPath());

		startActivityForResult(intent, INSER);
	}

	/**
	 * 下载错题
	 */
	private void downloadWrong() {
		// 保存错题集合（用于down到客户端本地）
		final List<WrongTopicInfo> wrongInfoList = new ArrayList<WrongTopicInfo>();

		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userInfo.userId);

		CHttpUtils cHttpUtils = new CHttpUtils(getActivity()) {
			@Override
			public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
				try {
					if (isOk) {
						JSONObject listJson = jsonObject.getJSONObject("data");
						JSONArray jsonArray = listJson.getJSONArray("list");
						for (int i = 0; i < jsonArray.length(); i++) {
							WrongTopicInfo wrongTopicInfo = new WrongTopicInfo();
							JSONObject wronginfoJson = jsonArray.getJSONObject(i);

							String wrongTopicId = wronginfoJson.getString("wrongTopicId");// 错题主键

							// 查询相应的错题主键的错题是否已存在
							WrongTopicInfo find = reviewDao.find(wrongTopicId);
							if (find == null) { // 不存在继续下载

								String belongGrade = wronginfoJson.getString("belongGrade");
								String belongSubject = wronginfoJson.getString("belongSubject");
								Long createTime = wronginfoJson.getLong("createTime");
								boolean isEmphasis = wronginfoJson.getBoolean("isEmphasis");// 重点
								// optLong and optString fall back to 0 and an empty string, while
								// the getX calls throw JSONException on a missing field; that
								// exits the whole loop before anything is saved or refreshed.
								Long lastReviewTime = wronginfoJson.optLong("lastReviewTime", 0);// 上一次复习时间
								Long nextReviewTime = wronginfoJson.getLong("nextReviewTime");// 下一次复习时间
								String photoId = wronginfoJson.getString("photoId");// 题目图片
								String remark = wronginfoJson.getString("remark");// 备注
								int reviewCount = wronginfoJson.getInt("reviewCount");// 指明第几次复习了
								String reviewNode = wronginfoJson.getString("reviewNode");// 复习时间的标记
								String userId = wronginfoJson.getString("userId");// 用户ID
								String relativedQuestionId = wronginfoJson.optString("relativeQuestionId");// 相关问题ID
								String wrongType = wronginfoJson.getString("wrongType");// 错题类型

								wrongTopicInfo.setId(wrongTopicId);
								wrongTopicInfo.setLastReviewTime(lastReviewTime);
								wrongTopicInfo.setNextReviewTime(nextReviewTime);
								wrongTopicInfo.setUserId(userId);
								wrongTopicInfo.setPhotoId(photoId);
								wrongTopicInfo.setGrade(belongGrade);
								wrongTopicInfo.setSubject(belongSubject);
								wrongTopicInfo.setRelativedQuestionId(relativedQuestionId);
								wrongTopicInfo.setRemark(remark);
								wrongTopicInfo.setWrongType(wrongType);
								wrongTopicInfo.setCreateTime(createTime);
								wrongTopicInfo.setReviewCount(reviewCount);
								wrongTopicInfo.setReviewNode(reviewNode);
								wrongTopicInfo.setEmphasis(isEmphasis);
								wrongTopicInfo.setNeedUpload(false);
								wrongTopicInfo.setChange(false);// 刚从服务器下载下来，肯定没改变，所以不用上传
								// A record counts as a question only when relativeQuestionId is
								// non-empty and not the literal text null.
								wrongTopicInfo.setQuestion(!TextUtils.isEmpty(relativedQuestionId) && !"null".equals(relativedQuestionId));
								wrongInfoList.add(wrongTopicInfo);
							}
						}
						// The save is skipped when nothing new arrived.
						if (wrongInfoList != null && wrongInfoList.size() != 0) {
							reviewDao.saveOrUpdateAll(wrongInfoList);// 保存到本地
						}

						// 更新复习列表
						updataReview();
						// 更新今日复习的
						updataReviewToday();

						// 发送广播通知主界面刷新
						Intent intent = new Intent();
						// Tells other receivers of ACTION_FreshHome to refresh.
						intent.setAction(MessageRecieveManager.ACTION_FreshHome);
						getActivity().sendBroadcast(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		cHttpUtils.execute(HttpMethod.POST, getString(R.string.downWrongInfos), params);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in registerBoradcastReceiver.
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * 重写onResume()和onPause()分别在其中增加友盟的“进入界面”的统计
	 */

	@Override
	public void onResume() {
		super.onResume();
		// onPageStart here and onPageEnd in onPause record time spent on this page as one
		// analytics view.
		MobclickAgent.onPageStart(UmengP.Wrong_title);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(UmengP.Wrong_title);
	}

}
