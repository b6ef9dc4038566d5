/*
 * Shows one question with its photo, subject, remark and answer thread, and lets the user post a
 * follow-up or accept the answers. onCreate takes the question from the intent or from the local
 * QuestionInfoDAO, fills the header and question views, shows the answers cached in AnswerInfoDAO,
 * then calls syncAnswerList to refresh them from the server. Each network step writes its result
 * into the DAOs first and then re-reads answerList from AnswerInfoDAO, so the list shown follows
 * the local store. The question's status string decides which controls are visible, and accepting
 * moves it to SOLVED.
 */
package com.brilalia.cuotibang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalia.cuotibang.BaseActivity;
import com.brilalia.cuotibang.MyApplication;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.adapter.AnswerAdapter;
import com.brilalia.cuotibang.dao.AnswerInfoDAO;
import com.brilalia.cuotibang.dao.QuestionInfoDAO;
import com.brilalia.cuotibang.entity.AnswerInfo;
import com.brilalia.cuotibang.entity.QuestionInfo;
import com.brilalia.cuotibang.myenum.QuestionStatusEnum;
import com.brilalia.cuotibang.myenum.SubjectEnum;
import com.brilalia.cuotibang.util.CHttpUtils;
import com.brilalia.cuotibang.util.Common;
import com.brilalia.cuotibang.util.KeyBoardUtils;
import com.brilalia.cuotibang.util.PlayerManager;
import com.brilalia.cuotibang.util.T;
import com.brilalia.cuotibang.util.UmengP;
import com.brilalia.cuotibang.view.NoScrollListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionDetailActivity extends BaseActivity {
	private QuestionInfo questionInfo;
	private List<AnswerInfo> answerList = new ArrayList<AnswerInfo>();
	/**
	 * Set by syncAnswerList to true only when the server returned at least one answer; only then
	 * is the displayed list re-read.
	 */
	private boolean hasUpdata = false;
	@ViewInject(R.id.questiondetail_photo)
	private ImageView questiondetail_photo;
	@ViewInject(R.id.questiondetail_subject)
	private TextView questiondetail_subject;
	@ViewInject(R.id.questiondetail_remark)
	private TextView questiondetail_remark;
	@ViewInject(R.id.questiondetail_solevedstatus)
	private ImageView questiondetail_solevedstatus;
	@ViewInject(R.id.questiondetail_lv)
	private NoScrollListView questiondetail_lv;
	private AnswerAdapter myListAdapter;
	@ViewInject(R.id.questiondetail_et_addcontant)
	private EditText questiondetail_et_addcontant;
	@ViewInject(R.id.questiondetail_tv_addadk)
	private TextView questiondetail_tv_addadk;
	private Context context;
	private QuestionInfoDAO questionDao;
	private AnswerInfoDAO answerDao;

	/**
	 * Read by syncAnswerList to enable the accept button; initAnswerData uses its own local flag
	 * of the same name instead.
	 */
	Boolean isAcceptEnabled = false;
	@ViewInject(R.id.ll_ask)
	private LinearLayout ll_ask;
	@ViewInject(R.id.ib_back)
	private ImageButton ib_back;
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	@ViewInject(R.id.bt_right)
	private Button btn_accept;
	/**
	 * Path or URL of the question photo, chosen in setData; the photo click listener reads this
	 * field at click time.
	 */
	String photouri="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_detail);

		ViewUtils.inject(this);
		context = this;
		answerDao = new AnswerInfoDAO(context);
		questionDao = new QuestionInfoDAO(context);
		Intent intent = getIntent();
		questionInfo = (QuestionInfo) intent
				.getSerializableExtra("questionInfo");
		// With no serialized extra, the question is looked up by the "id" extra in the local
		// database; an empty result or a lookup error closes the screen before any view is filled.
		if (questionInfo == null)
			try {
				questionInfo = new QuestionInfo();
				questionInfo.setId(intent.getStringExtra("id"));
				questionInfo = questionDao.find(intent.getStringExtra("id"));
				if (Common.empty(questionInfo)) {
					myfinish();
					return;
				}
			} catch (Exception e) {
				myfinish();
				T.show(this, "关联错题还未下载完成", Toast.LENGTH_SHORT);
				return;
			}
		// The status is read first and applied last by initStatus, so its visibility rules
		// override initHead, which shows the accept button unconditionally.
		String status = questionInfo.getStatus();
		initHead();
		// Accept starts disabled; initAnswerData and syncAnswerList enable it only when an answer
		// not written by a student exists.
		btn_accept.setEnabled(false);
		initUi();
		setData(questionInfo);
		initAnswerData();
		syncAnswerList();
		initStatus(status);
	}

	private void initHead() {
		ib_back.setVisibility(View.VISIBLE);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("问题详情");

		btn_accept.setVisibility(View.VISIBLE);
		btn_accept.setText("采纳");
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myfinish();
			}
		});
		btn_accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept();
			}
		});
	}

	/**
	 * SOLVED hides the follow-up row and the accept button and shows state02; WAIT_TO_ACCEPT keeps
	 * both and shows state01; WAIT_TO_REPLY and WAIT_TO_SOLVE keep both and hide the status image.
	 * Any other value leaves everything visible. status must be non-null because equals is called
	 * on it.
	 */
	private void initStatus(String status) {
		questiondetail_solevedstatus.setVisibility(View.VISIBLE);
		ll_ask.setVisibility(View.VISIBLE);
		btn_accept.setVisibility(View.VISIBLE);
		if (status.equals("SOLVED")) {// 已被采纳
			ll_ask.setVisibility(View.GONE);
			btn_accept.setVisibility(View.GONE);
			questiondetail_solevedstatus.setImageResource(R.drawable.state02);
		} else if (status.equals("WAIT_TO_ACCEPT")) {// 已回答待采纳
			ll_ask.setVisibility(View.VISIBLE);
			btn_accept.setVisibility(View.VISIBLE);
			questiondetail_solevedstatus.setImageResource(R.drawable.state01);
		} else if (status.equals("WAIT_TO_REPLY")) {
			ll_ask.setVisibility(View.VISIBLE);
			btn_accept.setVisibility(View.VISIBLE);
			questiondetail_solevedstatus.setVisibility(View.GONE);
		} else if (status.equals("WAIT_TO_SOLVE")) {// 未回答
			ll_ask.setVisibility(View.VISIBLE);
			btn_accept.setVisibility(View.VISIBLE);
			questiondetail_solevedstatus.setVisibility(View.GONE);
		}
	}

	private void initUi() {
		if (QuestionStatusEnum.SOLVED.getText().equals(
				questionInfo.getStatus())) {
			btn_accept.setVisibility(View.GONE);// 已被采纳
		}
	}

	/**
	 * Posts userId, questionId and count "0" to the questionSync URL and reads data.list as an
	 * array of answers. Every entry becomes an AnswerInfo, all are saved with saveOrUpdataAll, and
	 * the displayed list is then re-read from the DAO, so server and cached answers are combined
	 * in the database, not in memory. An empty list leaves the display and button untouched, and
	 * parsing errors are dropped silently.
	 */
	private void syncAnswerList() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userInfo.userId);
		params.addBodyParameter("questionId", questionInfo.getId());
		params.addBodyParameter("count", "0");
		CHttpUtils cHttpUtils = new CHttpUtils(QuestionDetailActivity.this) {
			@Override
			public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
				try {

					if (isOk) {
						AnswerInfo answerInfo = null;
						List<AnswerInfo> answerListTemp = new ArrayList<AnswerInfo>();
						JSONObject  ListJson = jsonObject
								.getJSONObject("data");
						JSONArray  jsonArray=ListJson.getJSONArray("list");

						for (int i = 0; i < jsonArray.length(); i++) {
							answerInfo=new AnswerInfo();
							JSONObject answerInfoJson=	jsonArray.getJSONObject(i);
							
							String answerId = answerInfoJson
									.getString("answerId");
							String questionId = answerInfoJson
									.getString("questionId");
							answerInfoJson.getString("userId");
							//先展示用户昵称
							String nickname = answerInfoJson
									.getString("nickname");

							String voiceId = answerInfoJson.optString("voiceId");
							String photoId = answerInfoJson.optString("photoId", "");
							String remark = answerInfoJson.getString("remark");
							boolean isBelongStudent = answerInfoJson
									.getBoolean("isBelongStudent");
							long createTime = answerInfoJson
									.getLong("createdTime");
							answerInfo.setId(answerId);
							answerInfo.setRelativeQuestionId(questionId);
							answerInfo.setUsername(nickname);
							// org.json turns a JSON null into the text "null", so these checks
							// store an empty string instead; for example "voiceId": null becomes
							// "".
							if(voiceId == null || voiceId.equals("null"))
								voiceId = "";
							answerInfo.setVoiceId(voiceId);
							if(photoId == null || photoId.equals("null"))
							photoId = "";
							answerInfo.setPhotoId(photoId);
							if(remark == null || remark.equals("null"))
								remark = "";
							answerInfo.setRemark(remark);
							answerInfo.setBelongStudent(isBelongStudent);
							answerInfo.setCreateTime(createTime);
							// A missing duration is stored as 0.
							answerInfo.setDuration(answerInfoJson.optInt("duration",0));
							answerListTemp.add(answerInfo);
							if (!isBelongStudent) {
								isAcceptEnabled = true;
							}
						}

					
						if (answerListTemp != null && answerListTemp.size() > 0) {
							answerDao.saveOrUpdataAll(answerListTemp);
							hasUpdata = true;
						}else {
							hasUpdata =false;
						}
						
						if (hasUpdata) {
							// Cleared and refilled rather than replaced, so the adapter, which
							// holds this same list instance since initAnswerData, sees the change
							// on notifyDataSetChanged.
							answerList.clear();
							answerList.addAll(answerDao.queryAnswer(questionInfo
									.getId()));
							// 设置采纳按钮的可用性
							if (isAcceptEnabled) {
								btn_accept.setEnabled(true);
							} else {
								btn_accept.setEnabled(false);
							}
							if (myListAdapter != null) {
								myListAdapter.notifyDataSetChanged();
								return;
							}
						}
					}
				} catch (Exception e) {
				}
			}
		};
		cHttpUtils.execute(HttpRequest.HttpMethod.POST, getString(R.string.questionSync),
				params);
	}

	/**
	 * Builds the adapter over the answers cached for this question, so the thread appears before
	 * the network sync returns. The local isAcceptEnabled hides the field, so here the button
	 * depends only on cached answers: it is enabled when any of them has isBelongStudent false.
	 */
	private void initAnswerData() {
		answerList = answerDao.queryAnswer(questionInfo.getId());
		myListAdapter = new AnswerAdapter(QuestionDetailActivity.this,
				answerList);
		myListAdapter.setAdapter(myListAdapter);
		questiondetail_lv.setAdapter(myListAdapter);

		Boolean isAcceptEnabled = false;
		// 有非学生的回答时才可采纳
		for (int i = 0; i < answerList.size(); i++) {
			if (!answerList.get(i).isBelongStudent()) {
				isAcceptEnabled = true;
				break;
			}
		}

		if (isAcceptEnabled) {
			btn_accept.setEnabled(true);
		} else {
			btn_accept.setEnabled(false);
		}

	}

	/**
	 * If the large image FILE_PATH_IMAGES_BIG + photoId + ".jpg" exists on disk it is used,
	 * otherwise the viewPhotoPath string resource is formatted with the photoId; for photoId "p1"
	 * the local candidate is FILE_PATH_IMAGES_BIG + "p1.jpg". The subject text comes from
	 * SubjectEnum.instanceOf on the stored subject.
	 */
	public void setData(QuestionInfo questionInfo) {
		questiondetail_remark.setText(questionInfo.getRemark());
		questiondetail_subject.setText(SubjectEnum.instanceOf(
				questionInfo.getSubject()).getText());
		File bigfile = new File(MyApplication.FILE_PATH_IMAGES_BIG
				+ questionInfo.getPhotoId() + ".jpg");
		if (bigfile.exists()) {
			photouri = MyApplication.FILE_PATH_IMAGES_BIG
					+ questionInfo.getPhotoId() + ".jpg";
		} else {
			photouri = getString(R.string.viewPhotoPath,
					questionInfo.getPhotoId());
		}
		questiondetail_photo
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								QuestionDetailActivity.this,
								PhotoViewActivity.class);
						intent.putExtra("imageUrl", photouri);
						startActivity(intent);
					}
				});
		MyApplication.bitmapUtils.display(
				questiondetail_photo,photouri );
	}

	/**
	 * Bound by ViewUtils.inject in onCreate; tapping the follow-up text view sends the typed text.
	 */
	@OnClick({ R.id.questiondetail_tv_addadk})
	public void clickMethod(View view) {
		switch (view.getId()) {
		case R.id.questiondetail_tv_addadk:
			addadk();
			break;
		}
	}

	/**
	 * Posts userId and questionId with the user's Cookie and a "Requested-With: Terminal" header
	 * to the acceptQuestioin URL. On success the local question becomes SOLVED with the matching
	 * sort order and is saved, then initStatus hides the follow-up row and accept button and shows
	 * the solved image. On failure local state is unchanged.
	 */
	private void accept() {
		RequestParams acceptParams = new RequestParams();
		acceptParams.addHeader("Cookie", userInfo.Cookie);
		acceptParams.addHeader("Requested-With", "Terminal");
		acceptParams.addBodyParameter("userId", userInfo.userId);
		final String questionId = questionInfo.getId();
		acceptParams.addBodyParameter("questionId", questionId);
		CHttpUtils cHttpUtils = new CHttpUtils(QuestionDetailActivity.this) {
			@Override
			public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
				// jsonObject为返回的数据
				if (isOk) {
					try {
						questionInfo.setStatus("SOLVED");
						questionInfo.setOrder(QuestionStatusEnum.SOLVED.getOrder());
						questionDao.saveOrUpdate(questionInfo);
						T.show(context, "问题采纳成功", Toast.LENGTH_SHORT);
						btn_accept.setVisibility(View.GONE);
						initStatus(questionInfo.getStatus());
					} catch (Exception e) {
					}
				}
			}
		};
		cHttpUtils.execute(HttpRequest.HttpMethod.POST,
				getString(R.string.acceptQuestioin), acceptParams);
	}

	/**
	 * Sends the trimmed text with a new answerId and the current time in milliseconds to the reply
	 * URL. On success the answer is saved locally as a student answer with the server's
	 * data.createdTime, the input is cleared, the keyboard closed, the question's changeTime
	 * updated and saved, and the list re-read from the DAO.
	 */
	private void addadk() {
		final String addAswerStr = questiondetail_et_addcontant.getText()
				.toString().trim();

		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userInfo.userId);
		final String questionId = questionInfo.getId();
		params.addBodyParameter("questionId", questionId);
		// A random UUID without its dashes gives 32 hex characters; it is kept final so the
		// callback saves the local record under the same id that was posted.
		final String answerId = UUID.randomUUID().toString().replace("-", "")
				.trim();
		params.addBodyParameter("answerId", answerId);
		params.addBodyParameter("remark", addAswerStr);
		long createTime = Calendar.getInstance().getTimeInMillis();
		params.addBodyParameter("createTime", String.valueOf(createTime));
		CHttpUtils cHttpUtils = new CHttpUtils(QuestionDetailActivity.this) {
			@Override
			public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
				// jsonObject为返回的数据
				if (isOk) {
					try {

						long createdTime = jsonObject.getJSONObject("data")
								.getLong("createdTime");

						AnswerInfo answerInfo = new AnswerInfo();
						answerInfo.setId(answerId);
						answerInfo.setRelativeQuestionId(questionId);
						answerInfo.setRemark(addAswerStr);
						answerInfo.setCreateTime(createdTime);
						answerInfo.setBelongStudent(true);
						answerDao.save(answerInfo);
						T.show(context, "追问成功", Toast.LENGTH_SHORT);
						questiondetail_et_addcontant.setText("");
						KeyBoardUtils.closeKeybord(questiondetail_et_addcontant, context);
						questionInfo.setChangeTime(Calendar.getInstance()
								.getTimeInMillis());
						questionDao.update(questionInfo);
						answerList.clear();
						answerList.addAll(answerDao.queryAnswer(questionInfo
								.getId()));
						myListAdapter.notifyDataSetChanged();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		cHttpUtils.execute(HttpRequest.HttpMethod.POST, getString(R.string.reply), params);
	}

	/**
	 * Starts the issues_details analytics page; onPause ends it, so each visit is counted as one
	 * page view.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(UmengP.issues_details);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the shared audio player so playback stops when the screen leaves the foreground.
		PlayerManager.getAudioPlayer(this).playerPause();
		MobclickAgent.onPageEnd(UmengP.issues_details);

	}
}
