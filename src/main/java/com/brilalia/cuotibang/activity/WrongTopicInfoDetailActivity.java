/*
 * Shows wrong-question photos in a swipeable pager, built from a list and a start index passed in
 * the intent, with the current item's review count, note, wrong type and ask/answer button around
 * it. onCreate reads the list, and setData refills the shared views each time the selected page
 * changes. Popups are built on first use and edit the current item in memory, flagging it changed.
 * Back, the back arrow, deleting the last item and the isFirst settle each call updataDbData,
 * which writes the whole list to the local database before the screen closes with RESULT_OK.
 */
package com.brilalia.cuotibang.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalia.cuotibang.BaseActivity;
import com.brilalia.cuotibang.MyApplication;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.dao.AnswerInfoDAO;
import com.brilalia.cuotibang.dao.QuestionInfoDAO;
import com.brilalia.cuotibang.dao.WrongTopicInfoDAO;
import com.brilalia.cuotibang.entity.WrongTopicInfo;
import com.brilalia.cuotibang.myenum.GradeEnum;
import com.brilalia.cuotibang.myenum.ReviewNodeEnum;
import com.brilalia.cuotibang.myenum.SubjectEnum;
import com.brilalia.cuotibang.myenum.WrongTypeEnum;
import com.brilalia.cuotibang.photoview.PhotoView;
import com.brilalia.cuotibang.photoview.PhotoViewAttacher.OnPhotoTapListener;
import com.brilalia.cuotibang.util.CHttpUtils;
import com.brilalia.cuotibang.util.DensityUtils;
import com.brilalia.cuotibang.util.ScreenUtils;
import com.brilalia.cuotibang.util.T;
import com.brilalia.cuotibang.util.TimeUtils;
import com.brilalia.cuotibang.util.UmengP;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * One onClick serves both the screen's own buttons and the buttons inside every popup, because
 * each init method registers this activity as their listener; the switch dispatches by view id.
 */
public class WrongTopicInfoDetailActivity extends BaseActivity implements OnClickListener {

	/**
	 * Request code for AskQuestionActivity; onActivityResult matches it to turn the current item
	 * into a question.
	 */
	private static final int ASK_QUESTION = 1;

	/**
	 * Index into list of the page on screen, kept in step by onPageSelected and by delete; static,
	 * so it is shared by all instances of this screen.
	 */
	public static int position = 0;
	public static boolean isFirst = false;
	/**
	 * Set in onPageSelected to whether the selected index is list.size() - 1.
	 */
	public static boolean isLast = false;
	/**
	 * Copied from needAddRevieNode in onCreate.
	 */
	public static boolean needToast = false;

	private Context context;

	private Button btn_select_wrongtype;

	private TextView detail_reviewCount;
	private TextView detail_remark;
	private TextView detail_per;
	private TextView detail_grade;
	private TextView detail_subject;
	private TextView detail_createTime;
	private TextView detail_reviewNode;
	private TextView detail_nextReviewTime;
	private Button detail_answer;

	/** 添加笔记等控件 */
	private EditText detail_addnote_note;

	/** 展示图片的控件 */
	private ViewPager vp;

	private ImageView detail_other;
	/**
	 * Each popup stays null until its init method runs on first use, which is why every show path
	 * checks for null first.
	 */
	private PopupWindow popupWrongType;
	private PopupWindow popupOther;

	private PopupWindow popupNote;

	private PopupWindow popupDetail;

	private PopupWindow popupDelete;

	/**
	 * Deserialized from the intent extras; the pager count, the "n / total" counter, delete and
	 * the final save all work on this same list.
	 */
	private List<WrongTopicInfo> list;

	private MyVpAdapter myVpAdapter;

	/**
	 * Holds whichever page instantiateItem inflated most recently; it is overwritten for every
	 * page.
	 */
	private View view;

	private WrongTopicInfoDAO wrongDao;

	private ImageView lLayout_back;

	private AnswerInfoDAO answerDao;

	private QuestionInfoDAO questionDao;

	private RelativeLayout rLayout_top;

	private RelativeLayout rLayout_bottom;

	private ImageView image_emphasis;

	private TextView hint_emphasis;

	/**
	 * Intent flag; when true, showing an item advances its review node once.
	 */
	private boolean needAddRevieNode;

	/**
	 * Items whose review node has already been advanced here; setData checks it so that showing
	 * the same item again never advances it twice.
	 */
	private List<WrongTopicInfo> needRemoveList = new ArrayList<WrongTopicInfo>();

	/**
	 * The item on screen, which the click handlers and popups read and edit.
	 */
	private WrongTopicInfo wrongTopicInfo;

	/**
	 * Position captured when a drag begins; on idle it is compared with position, and
	 * getItemPosition uses it to pick the page to rebuild.
	 */
	private int curPage = 0;

	/**
	 * Flipped on every photo tap; true means the top and bottom bars are animating out or hidden.
	 */
	private boolean isHide = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置activity布局
		this.setContentView(R.layout.activity_wrongtopic_detail);
		context = this;// 设置全局的context对象
		initView();
		wrongDao = new WrongTopicInfoDAO(context);
		answerDao = new AnswerInfoDAO(context);
		questionDao = new QuestionInfoDAO(context);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// getExtras must not be null here, since the bundle is read without a check.
		needAddRevieNode = bundle.getBoolean("needAddRevieNode", false);
		needToast = needAddRevieNode;
		// The list must hold at least position + 1 items, or list.get below throws.
		list = (List<WrongTopicInfo>) bundle.getSerializable("infoList");
		position = intent.getIntExtra("position", 0);

		wrongTopicInfo = list.get(position);
		// myVpAdapter is still null at this point, so the notifyDataSetChanged calls inside
		// setData are skipped on this first run.
		setData(wrongTopicInfo);

		vp.setPageMargin(30);
		myVpAdapter = new MyVpAdapter();
		vp.setAdapter(myVpAdapter);
		// If this triggers onPageSelected, setData runs a second time for the same item; the
		// review time is now current and the item is already in needRemoveList, so that run
		// neither counts a review nor advances the node again.
		vp.setCurrentItem(position);
	}

	private void initView() {

		rLayout_top = (RelativeLayout) findViewById(R.id.rLayout_top);
		rLayout_bottom = (RelativeLayout) findViewById(R.id.rLayout_bottom);
		// 展示图片的控件
		vp = (ViewPager) findViewById(R.id.vp);
		detail_other = (ImageView) findViewById(R.id.detail_other);
		detail_other.setOnClickListener(this);
		lLayout_back = (ImageView) findViewById(R.id.lLayout_back);
		lLayout_back.setOnClickListener(this);
		btn_select_wrongtype = (Button) findViewById(R.id.btn_select_wrongtype);
		btn_select_wrongtype.setOnClickListener(this);

		detail_answer = (Button) findViewById(R.id.detail_answer);
		detail_reviewCount = (TextView) this.findViewById(R.id.detail_reviewCount);
		detail_remark = (TextView) findViewById(R.id.detail_remark);
		// Lets a long note scroll inside its TextView; setData resets the scroll to the top for
		// each item.
		detail_remark.setMovementMethod(ScrollingMovementMethod.getInstance());
		detail_per = (TextView) this.findViewById(R.id.detail_per);

		vp.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// position must change before setData, which uses it for the counter text.
				position = arg0;
				wrongTopicInfo = list.get(position);
				setData(wrongTopicInfo);

				if (arg0 == list.size() - 1) {
					isLast = true;
				} else {
					isLast = false;
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// Records the page the drag started from, for the idle check below and for
				// getItemPosition.
				if (arg0 == ViewPager.SCROLL_STATE_DRAGGING) {
					curPage = position;
				}
				// State 0 is idle. While the static isFirst is set, a settle saves all items and
				// closes the screen with RESULT_OK.
				if (arg0 == ViewPager.SCROLL_STATE_IDLE && isFirst) {
					// 更新内存和本地数据库的过程
					updataDbData();
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}
				// Example: drag from page 2 to page 3, so curPage is 2 and position is 3 on idle;
				// notifyDataSetChanged then drops and rebuilds the page tagged 2 only.
				if (arg0 == ViewPager.SCROLL_STATE_IDLE && curPage != position) {
					if (myVpAdapter != null)
						myVpAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ASK_QUESTION:
			// The result must carry relativedQuestionId; after setData the answer button switches
			// from asking to showing the answer count for that question.
			if (resultCode == RESULT_OK) {
				wrongTopicInfo.setQuestion(true);
				wrongTopicInfo.setRelativedQuestionId(data.getStringExtra("relativedQuestionId"));
				setData(wrongTopicInfo);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Fills the shared views for one item and applies two side effects: it counts a review when
	 * enough time has passed, and it advances the review node when needAddRevieNode is set.
	 */
	public void setData(final WrongTopicInfo topicInfo) {
		// Replaced at the end of the method, after the count may have been increased.
		detail_reviewCount.setText("已复习" + topicInfo.getReviewCount() + "次");

		String remark = topicInfo.getRemark();
		detail_remark.scrollTo(0, 0);
		// Both an empty note and the literal string "null" count as no note and show the prompt to
		// add one from the top-right menu.
		if (TextUtils.isEmpty(remark) || "null".equals(remark)) {
			detail_remark.setText("点击右上角...添加笔记");
		} else {
			topicInfo.setRemark(remark);
			detail_remark.setText(remark);
		}

		// The counter is 1-based: position 0 in a list of 5 shows "1 / 5".
		detail_per.setText((position + 1) + " / " + list.size());

		if (topicInfo.isQuestion()) {
			// The listener is set again on every call so that it captures this item's question id;
			// the click opens QuestionDetailActivity with the question looked up by that id.
			detail_answer.setText(answerDao.queryAnswerNumisBelongStudent(topicInfo.getRelativedQuestionId()) + " 回答");
			detail_answer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(WrongTopicInfoDetailActivity.this, QuestionDetailActivity.class);
					intent.putExtra("questionInfo",
							questionDao.find(topicInfo.getRelativedQuestionId()));
					startActivity(intent);
					MobclickAgent.onEvent(WrongTopicInfoDetailActivity.this, UmengP.issues_see_detail);
				}
			});
		} else {
			detail_answer.setText(" 提问");
			// An item that is not yet a question gets an ask button; it needs a logged-in user and
			// otherwise sends the user to LoginActivity.
			detail_answer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (userInfo.isLogin) {
						Intent intent = new Intent(context, AskQuestionActivity.class);
						intent.putExtra("wrongTopicInfo", wrongTopicInfo);
						startActivityForResult(intent, ASK_QUESTION);
						MobclickAgent.onEvent(WrongTopicInfoDetailActivity.this, UmengP.issues_changeto_question);
					} else {
						Intent intent_login = new Intent(WrongTopicInfoDetailActivity.this, LoginActivity.class);
						startActivity(intent_login);
						T.show(WrongTopicInfoDetailActivity.this, "请先登录", Toast.LENGTH_SHORT);
						return;
					}
				}
			});
		}

		String wrongType = wrongTopicInfo.getWrongType();// 属性值标识符
		// An empty type or the string "null" shows the "how did you get it wrong" prompt; any
		// other key is shown through WrongTypeEnum.
		if (TextUtils.isEmpty(wrongType) || "null".equals(wrongType)) {
			btn_select_wrongtype.setText("怎么错的?");// 属性值文本数据
		} else {
			btn_select_wrongtype.setText(WrongTypeEnum.instanceOf(wrongType).getText());
		}

		// 显示一次复习的功能
		long lastReviewTime = wrongTopicInfo.getLastReviewTime();
		long curTime = Calendar.getInstance().getTimeInMillis();
		if (lastReviewTime == wrongTopicInfo.getCreateTime()) {
			wrongTopicInfo.setReviewCount(wrongTopicInfo.getReviewCount() + 1);
			wrongTopicInfo.setLastReviewTime(curTime);
			wrongTopicInfo.setChange(true);
			// Lets getItemPosition rebuild the page at curPage after the item changed.
			if (myVpAdapter != null)
				myVpAdapter.notifyDataSetChanged();
		} else if (lastReviewTime + 1 * 60 * 60 * 1000 < curTime) {
			wrongTopicInfo.setReviewCount(wrongTopicInfo.getReviewCount() + 1);
			wrongTopicInfo.setLastReviewTime(curTime);
			wrongTopicInfo.setChange(true);
			if (myVpAdapter != null)
				myVpAdapter.notifyDataSetChanged();
		}
		detail_reviewCount.setText("已复习 " + wrongTopicInfo.getReviewCount() + " 次");

		// Each item advances at most once per screen session, guarded by needRemoveList.
		if (needAddRevieNode && !needRemoveList.contains(topicInfo)) {
			System.out.println("before:=====" + DateFormat.format("yyyy-MM-dd kk:mm", topicInfo.getNextReviewTime()).toString());
			// count current info's nextReviewTime
			ReviewNodeEnum curNode = ReviewNodeEnum.instanceOf(topicInfo.getReviewNode());
			topicInfo.setReviewNode(ReviewNodeEnum.getNextNode(curNode).name());
			int nextDays = ReviewNodeEnum.getNextNode(curNode).getDays();
			// The 1000L keeps the product long: 30 days is 2,592,000,000 ms, which is above the
			// int maximum of 2,147,483,647.
			long mill = nextDays * (24 * 60 * 60 * 1000L);
			// The next review is measured from now, not from the previous due time.
			topicInfo.setNextReviewTime(Calendar.getInstance().getTimeInMillis() + mill);// 下次复习时间
			topicInfo.setChange(true);
			System.out.println("after:----" + DateFormat.format("yyyy-MM-dd kk:mm", topicInfo.getNextReviewTime()).toString());

			// 记录已推进复习节点的错题，避免重复推进
			needRemoveList.add(topicInfo);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back arrow saves every item, then returns RESULT_OK, the same as onBackPressed.
		case R.id.lLayout_back:
			Intent intent = new Intent();
			updataDbData();
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.detail_other:
			if (popupOther == null)
				initOther();

			if (popupOther.isShowing()) {
				popupOther.dismiss();
			} else {
				// The star icon and its label reflect the current emphasis each time the menu
				// opens, so they show the state after the last toggle.
				boolean emphasis = wrongTopicInfo.isEmphasis();// 属性值
				if (emphasis) {
					image_emphasis.setImageResource(R.drawable.stars);
					hint_emphasis.setText("取消重点");
				} else {
					image_emphasis.setImageResource(R.drawable.stars_none);
					hint_emphasis.setText("标记重点");
				}
				// A y offset of minus the icon's height puts the popup's top level with the icon's
				// top instead of below it.
				popupOther.showAsDropDown(detail_other, 0, -detail_other.getHeight());
			}
			break;
		case R.id.btn_select_wrongtype:

			if (popupWrongType == null)
				initWrongType();

			if (popupWrongType.isShowing()) {
				popupWrongType.dismiss();
			} else {
				popupWrongType.showAtLocation(btn_select_wrongtype, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
			}
			// The analytics event is logged on both opening and closing clicks.
			MobclickAgent.onEvent(this, UmengP.issues_select_wrongtype);
			break;
		case R.id.detail_addnote_cancel:
			popupNote.dismiss();
			break;
		case R.id.detail_addnote_save:
			String remark = detail_addnote_note.getText().toString().trim();
			// The note is trimmed first, so whitespace alone is rejected; the popup stays open on
			// rejection.
			if (TextUtils.isEmpty(remark)) {
				T.show(context, "内容不能为空", Toast.LENGTH_SHORT);
				return;
			}
			wrongTopicInfo.setRemark(remark);
			detail_remark.setText(remark);
			wrongTopicInfo.setChange(true);
			T.show(context, "保存成功", Toast.LENGTH_SHORT);
			popupNote.dismiss();
			MobclickAgent.onEvent(this, UmengP.issues_add_note);
			break;
		case R.id.detail_delete_cancel:
			popupDelete.dismiss();
			break;
		case R.id.detail_delete_delete:
			// wrongTopicInfo still refers to the removed item here, which is what the local delete
			// and the server request need.
			list.remove(position);
			wrongDao.delete(wrongTopicInfo);

			RequestParams params = new RequestParams();
			params.addBodyParameter("wrongTopicId", wrongTopicInfo.getId());
			CHttpUtils cHttpUtils = new CHttpUtils(this) {

				@Override
				public void RequestCallBackOk(Boolean isOk, JSONObject jo) {
				}
			};
			// The server response is ignored; the local removal does not wait for it.
			cHttpUtils.execute(HttpMethod.POST, WrongTopicInfoDetailActivity.this.getString(R.string.removeWrong), params);

			// Picks the new current item. Example: with 4 items, deleting index 3 leaves 3 items
			// and 3 - 1 <= 3, so position becomes 2; deleting index 1 leaves 3 items and position
			// stays 1, now showing the former index 2.
			if (list.size() == 0) {
				setResult(RESULT_OK);
				updataDbData();
				finish();
			} else if (list.size() == 1) {
				position = 0;
				wrongTopicInfo = list.get(position);
				setData(wrongTopicInfo);
			} else if (list.size() - 1 <= position) {
				position = list.size() - 1;
				wrongTopicInfo = list.get(list.size() - 1);
				setData(wrongTopicInfo);
			} else {
				wrongTopicInfo = list.get(position);
				setData(wrongTopicInfo);
			}
			// Every index after the deleted one has shifted, so the pager drops all its pages and
			// builds them again against the new list, then moves to position.
			vp.setAdapter(myVpAdapter);
			vp.setCurrentItem(position);

			if (myVpAdapter != null)
				myVpAdapter.notifyDataSetChanged();

			popupDelete.dismiss();
			break;
		case R.id.other_item_1:

			// The toast describes the new state, because the flag is flipped just below.
			boolean emphasis = wrongTopicInfo.isEmphasis();// 获取其属性
			if (emphasis) {
				T.show(context, "已取消标记重点", Toast.LENGTH_SHORT);
			} else {
				T.show(context, "已标记为重点", Toast.LENGTH_SHORT);
			}

			wrongTopicInfo.setChange(true);
			wrongTopicInfo.setEmphasis(!emphasis);// 改变其属性
			popupOther.dismiss();
			MobclickAgent.onEvent(this, UmengP.issues_set_emphasis);
			break;
		case R.id.other_item_2:// addnote
			if (popupNote == null)
				initNote();

			// Pre-fills the editor with the existing note and puts the cursor at its end; an empty
			// note or "null" starts blank.
			String OrderRemark = wrongTopicInfo.getRemark();
			if (TextUtils.isEmpty(OrderRemark) || "null".equals(OrderRemark)) {
				detail_addnote_note.setText("");
			} else {
				detail_addnote_note.setText(OrderRemark);
				detail_addnote_note.setSelection(OrderRemark.length());// 光标设置
			}
			popupOther.dismiss();
			// Dims the screen behind the popup; the popup's dismiss listener restores it.
			ScreenUtils.toggleScreenBackground(this, false);
			popupNote.showAtLocation(btn_select_wrongtype, Gravity.CENTER, 0, 0);
			break;
		case R.id.other_item_3:// detail

			if (popupDetail == null)
				initDetail();

			// If the grade lookup throws, the user's grade is reset to "UNKNOWN" and saved, and
			// the label keeps its previous text.
			try {
				detail_grade.setText(GradeEnum.instanceOf(userInfo.grade).getText());
			} catch (Exception e) {
				userInfo.grade = "UNKNOWN";
				userInfo.update();
			}

			String subject = this.wrongTopicInfo.getSubject();
			String text = SubjectEnum.instanceOf(subject).getText();
			detail_subject.setText(text);
			detail_createTime.setText(TimeUtils.formatTime(wrongTopicInfo.getCreateTime(), "yyyy.MM.dd"));
			detail_reviewNode.setText(ReviewNodeEnum.instanceOf(wrongTopicInfo.getReviewNode()).getText());
			// NODE_5 has no next review, so "无" is shown instead of a date; getReviewNode must not
			// be null here.
			if (wrongTopicInfo.getReviewNode().equals("NODE_5")) {
				detail_nextReviewTime.setText("无");
			} else {
				detail_nextReviewTime.setText(TimeUtils.formatTime(wrongTopicInfo.getNextReviewTime(), "yyyy.MM.dd"));
			}

			popupOther.dismiss();
			ScreenUtils.toggleScreenBackground(this, false);
			popupDetail.showAtLocation(btn_select_wrongtype, Gravity.CENTER, 0, 0);
			break;
		case R.id.other_item_4:
			if (popupDelete == null)
				initDelete();

			// The background is dimmed before the confirm popup opens and restored by its dismiss
			// listener.
			ScreenUtils.toggleScreenBackground(this, false);
			popupDelete.showAtLocation(btn_select_wrongtype, Gravity.CENTER, 0, 0);
			popupOther.dismiss();
			break;
		case R.id.other_item_5:
			popupOther.dismiss();
			break;
		// Each menu row maps to a fixed WrongTypeEnum key; wrongtype_7 only closes the menu.
		case R.id.wrongtype_1:
			selectWrongType("CHECK_ERROR");
			popupWrongType.dismiss();
			break;
		case R.id.wrongtype_2:
			selectWrongType("BLURRY_MEMORY");
			popupWrongType.dismiss();
			break;
		case R.id.wrongtype_3:
			selectWrongType("CALCULATE_ERROR");
			popupWrongType.dismiss();
			break;
		case R.id.wrongtype_4:
			selectWrongType("THINK_ERROR");
			popupWrongType.dismiss();
			break;
		case R.id.wrongtype_5:
			selectWrongType("CARELESS");
			popupWrongType.dismiss();
			break;
		case R.id.wrongtype_6:
			selectWrongType("OTHER");
			popupWrongType.dismiss();
			break;
		case R.id.wrongtype_7:
			popupWrongType.dismiss();
			break;
		default:
			break;
		}

	}

	/**
	 * Stores the key, flags the item for saving and updates the button label through
	 * WrongTypeEnum.
	 */
	private void selectWrongType(String wrongType) {
		wrongTopicInfo.setWrongType(wrongType);// 属性值
		wrongTopicInfo.setChange(true);
		btn_select_wrongtype.setText(WrongTypeEnum.instanceOf(wrongType).getText());// 属性值文本数据
	}

	private void initOther() {
		View contentView = View.inflate(context, R.layout.popw_detail_other, null);
		View other_item_1 = contentView.findViewById(R.id.other_item_1);
		other_item_1.setOnClickListener(this);
		hint_emphasis = (TextView) contentView.findViewById(R.id.hint_emphasis);
		View other_item_2 = contentView.findViewById(R.id.other_item_2);
		other_item_2.setOnClickListener(this);
		View other_item_3 = contentView.findViewById(R.id.other_item_3);
		other_item_3.setOnClickListener(this);
		View other_item_4 = contentView.findViewById(R.id.other_item_4);
		other_item_4.setOnClickListener(this);
		View other_item_5 = contentView.findViewById(R.id.other_item_5);
		other_item_5.setOnClickListener(this);

		image_emphasis = (ImageView) contentView.findViewById(R.id.image_emphasis);

		// 170 dp wide; as focusable, the back key closes it, and setOutsideTouchable(false) means
		// a tap outside does not pass through to the screen below.
		popupOther = new PopupWindow(contentView, DensityUtils.dp2px(context, 170), LayoutParams.WRAP_CONTENT);
		popupOther.setFocusable(true);
		// A background drawable is set because on older Android versions a PopupWindow without one
		// does not dismiss on the back key or on outside taps.
		popupOther.setBackgroundDrawable(new BitmapDrawable());
		popupOther.setOutsideTouchable(false);
		popupOther.setAnimationStyle(R.style.popwin_up);
	}

	private void initNote() {
		View contentView = View.inflate(context, R.layout.popw_detail_addnote, null);
		detail_addnote_note = (EditText) contentView.findViewById(R.id.detail_addnote_note);
		View detail_addnote_cancel = contentView.findViewById(R.id.detail_addnote_cancel);
		detail_addnote_cancel.setOnClickListener(this);
		View detail_addnote_save = contentView.findViewById(R.id.detail_addnote_save);
		detail_addnote_save.setOnClickListener(this);
		popupNote = new PopupWindow(contentView, DensityUtils.dp2px(context, 280), LayoutParams.WRAP_CONTENT);
		popupNote.setFocusable(true);
		popupNote.setOutsideTouchable(true);
		popupNote.setBackgroundDrawable(new BitmapDrawable());
		// Resizes the popup when the keyboard opens, so the note field and its buttons stay
		// visible.
		popupNote.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Restores the screen brightness whichever way the popup closes: cancel, save or an
		// outside tap.
		popupNote.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				ScreenUtils.toggleScreenBackground(WrongTopicInfoDetailActivity.this, true);
			}
		});
	}

	/**
	 * The text views are looked up once here and refilled by other_item_3 each time the popup is
	 * shown.
	 */
	private void initDetail() {
		View contentView = View.inflate(context, R.layout.popw_detail_detail, null);

		detail_grade = (TextView) contentView.findViewById(R.id.detail_grade);
		detail_subject = (TextView) contentView.findViewById(R.id.detail_subject);
		detail_createTime = (TextView) contentView.findViewById(R.id.detail_createTime);
		detail_reviewNode = (TextView) contentView.findViewById(R.id.detail_reviewNode);
		detail_nextReviewTime = (TextView) contentView.findViewById(R.id.detail_nextReviewTime);

		popupDetail = new PopupWindow(contentView, DensityUtils.dp2px(context, 260), LayoutParams.WRAP_CONTENT);
		popupDetail.setFocusable(true);
		popupDetail.setBackgroundDrawable(new BitmapDrawable());
		popupDetail.setOutsideTouchable(true);
		popupDetail.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				ScreenUtils.toggleScreenBackground(WrongTopicInfoDetailActivity.this, true);
			}
		});
	}

	/**
	 * Builds the delete confirmation; its buttons are handled by the detail_delete_* cases in
	 * onClick.
	 */
	private void initDelete() {
		View contentView = View.inflate(context, R.layout.popw_detail_delete, null);

		Button detail_delete_delete = (Button) contentView.findViewById(R.id.detail_delete_delete);
		detail_delete_delete.setOnClickListener(this);
		Button detail_delete_cancel = (Button) contentView.findViewById(R.id.detail_delete_cancel);
		detail_delete_cancel.setOnClickListener(this);
		popupDelete = new PopupWindow(contentView, DensityUtils.dp2px(context, 230), LayoutParams.WRAP_CONTENT);
		popupDelete.setFocusable(true);
		popupDelete.setBackgroundDrawable(new BitmapDrawable());
		popupDelete.setOutsideTouchable(true);
		popupDelete.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				ScreenUtils.toggleScreenBackground(WrongTopicInfoDetailActivity.this, true);

			}
		});

	}

	/**
	 * Seven rows, all routed to onClick; the popw_down animation slides it in from the bottom
	 * anchor.
	 */
	private void initWrongType() {
		View contentView = View.inflate(context, R.layout.popw_detail_wrongtype, null);
		View wrongtype_1 = contentView.findViewById(R.id.wrongtype_1);
		wrongtype_1.setOnClickListener(this);
		View wrongtype_2 = contentView.findViewById(R.id.wrongtype_2);
		wrongtype_2.setOnClickListener(this);
		View wrongtype_3 = contentView.findViewById(R.id.wrongtype_3);
		wrongtype_3.setOnClickListener(this);
		View wrongtype_4 = contentView.findViewById(R.id.wrongtype_4);
		wrongtype_4.setOnClickListener(this);
		View wrongtype_5 = contentView.findViewById(R.id.wrongtype_5);
		wrongtype_5.setOnClickListener(this);
		View wrongtype_6 = contentView.findViewById(R.id.wrongtype_6);
		wrongtype_6.setOnClickListener(this);
		View wrongtype_7 = contentView.findViewById(R.id.wrongtype_7);
		wrongtype_7.setOnClickListener(this);
		popupWrongType = new PopupWindow(contentView, DensityUtils.dp2px(context, 166), LayoutParams.WRAP_CONTENT);
		popupWrongType.setFocusable(true);
		popupWrongType.setBackgroundDrawable(new BitmapDrawable());
		popupWrongType.setOutsideTouchable(false);
		popupWrongType.setAnimationStyle(R.style.popwin_down);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Saves before setting the result, so the caller sees the stored state.
		updataDbData();
		setResult(RESULT_OK, intent);
		myfinish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPageStart here and onPageEnd in onPause must stay paired for the page's time on screen
		// to be recorded.
		MobclickAgent.onPageStart(UmengP.Wrong_details);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(UmengP.Wrong_details);
	}

	/**
	 * Writes every item in list, changed or not, to the local database.
	 */
	private void updataDbData() {
		for (WrongTopicInfo info : list) {
			// Copies needUpload from the stored row so that the in-memory copy does not overwrite
			// it; each item must already have a row, since find's result is used without a check.
			info.setNeedUpload(wrongDao.find(info.getId()).isNeedUpload());
		}
		wrongDao.saveOrUpdateAll(list);
	}

	/** 展示图片 */
	private class MyVpAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Reads the live list, so a delete changes the page count at once.
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The page key returned by instantiateItem is the page view itself.
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {

			// 已经加载的View
			View view = (View) object;
			// Only the page whose tag matches curPage (the page shown when the last drag began)
			// returns POSITION_NONE, so notifyDataSetChanged rebuilds that one page and keeps the
			// others. The tag is the index the page was built at; a delete, which shifts indexes,
			// rebuilds every page instead.
			if ((Integer) view.getTag()==curPage) {
				return POSITION_NONE;
			} else {
				return POSITION_UNCHANGED;
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Builds one page: a zoomable photo with a progress bar, tagged with its index for
			// getItemPosition.
			WrongTopicInfo topicInfo = list.get(position);

			view = getLayoutInflater().inflate(R.layout.view_vp_item, null);
			final PhotoView photoView = (PhotoView) view.findViewById(R.id.img_photo_view);
			final ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb);
			// The index at build time; getItemPosition compares it with curPage.
			view.setTag(position);

			// A tap on the photo slides both bars out, or back in on the next tap.
			photoView.setOnPhotoTapListener(new OnPhotoTapListener() {

				@Override
				public void onPhotoTap(View view, float x, float y) {

					/** 创建动画 */
					final Animation top_in = AnimationUtils.loadAnimation(WrongTopicInfoDetailActivity.this, R.anim.top_in);
					top_in.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Buttons are re-enabled only once the bars have finished sliding back
							// in.
							lLayout_back.setEnabled(true);// 返回按钮
							btn_select_wrongtype.setEnabled(true);
						}
					});

					final Animation top_out = AnimationUtils.loadAnimation(WrongTopicInfoDetailActivity.this, R.anim.top_out);
					top_out.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// Disabled as soon as hiding starts, so the bars cannot be clicked
							// while they slide away.
							lLayout_back.setEnabled(false);// 返回按钮
							btn_select_wrongtype.setEnabled(false);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});

					final Animation bottom_in = AnimationUtils.loadAnimation(WrongTopicInfoDetailActivity.this,
							R.anim.bottom_in);

					final Animation bottom_out = AnimationUtils.loadAnimation(WrongTopicInfoDetailActivity.this,
							R.anim.bottom_out);

					isHide = !isHide;// 是否隐藏控制位
					/** 开始动画 */
					if (isHide) {
						rLayout_top.startAnimation(top_out);
						rLayout_bottom.startAnimation(bottom_out);
					} else {
						rLayout_top.startAnimation(top_in);
						rLayout_bottom.startAnimation(bottom_in);
					}

				}
			});

			String photouri;
			// A local photo file is used when it exists; otherwise the photo is fetched by id
			// through the viewPhotoPath URL. getPhotoPath must not be null, since new File throws
			// on null.
			File photoFile = new File(topicInfo.getPhotoPath());
			if (photoFile.exists()) {
				photouri = topicInfo.getPhotoPath();
			} else {
				photouri = WrongTopicInfoDetailActivity.this.getString(R.string.viewPhotoPath, topicInfo.getPhotoId());
			}

			// The progress bar shows while loading and hides when the load completes; on failure
			// it stays visible.
			MyApplication.bitmapUtils.display(photoView, photouri, new BitmapLoadCallBack<PhotoView>() {

				@Override
				public void onLoadStarted(PhotoView container, String uri, BitmapDisplayConfig config) {
					pb.setVisibility(View.VISIBLE);
					super.onLoadStarted(container, uri, config);
				}

				@Override
				public void onLoadCompleted(PhotoView container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
						BitmapLoadFrom from) {
					container.setImageBitmap(bitmap);
					pb.setVisibility(View.GONE);
				}

				@Override
				public void onLoadFailed(PhotoView arg0, String arg1, Drawable arg2) {

				}
			});

			// The view is added to the pager and returned as the page key.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view; destroyed pages are inflated again when next needed.
			container.removeView((View) object);
		}
	}

}
