/*
 * Lets the user add a question to a wrong topic and submit it to the server. The topic passed in
 * the intent is reloaded from the local database, and the submit button picks one of two requests
 * based on its needUpload flag. If the topic was never uploaded, one multipart request carries the
 * whole topic, its photo and the question. Otherwise only the question and the topic id are sent.
 * On success, both paths save a local QuestionInfo marked WAIT_TO_SOLVE, link it to the topic,
 * return its id to the caller, open the question detail screen and close this one.
 */
package com.brilalia.cuotibang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalia.cuotibang.BaseActivity;
import com.brilalia.cuotibang.MyApplication;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.dao.QuestionInfoDAO;
import com.brilalia.cuotibang.dao.WrongTopicInfoDAO;
import com.brilalia.cuotibang.entity.QuestionInfo;
import com.brilalia.cuotibang.entity.WrongTopicInfo;
import com.brilalia.cuotibang.myenum.QuestionStatusEnum;
import com.brilalia.cuotibang.util.CHttpUtils;
import com.brilalia.cuotibang.util.KeyBoardUtils;
import com.brilalia.cuotibang.util.T;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONObject;

public class AskQuestionActivity extends BaseActivity {
	
	@ViewInject(R.id.ib_back)
	private ImageButton ib_back;
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	
	@ViewInject(R.id.ask_et_remark)
	private EditText ask_et_remark;
	@ViewInject(R.id.ask_bt_submit)
	private Button ask_bt_submit;
	
	/**
	 * Stores the intent in a field; it is used only to read the wrongTopicInfo extra.
	 */
	private Intent intent;
	//错题信息
	private WrongTopicInfo wrongTopicInfo;
	//错题实体类DAO
	private WrongTopicInfoDAO wrongTopicInfoDAO;
	
	/**
	 * 提问成功后用于更新错题的DAO
	 */
	private WrongTopicInfoDAO wrongDao;
	
	/**
	 * Saves the new question locally after the server accepts it.
	 */
	private QuestionInfoDAO questionDao; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_askquestion);
		ViewUtils.inject(this);
		
		intent = getIntent();
		// Only the id of this object is used. The stored record below replaces it, so every later
		// field comes from the database copy.
		wrongTopicInfo = (WrongTopicInfo) intent.getSerializableExtra("wrongTopicInfo");
		
		wrongTopicInfoDAO = new WrongTopicInfoDAO(this);
		//重新获取一个最新版本错题实体类
		wrongTopicInfo = wrongTopicInfoDAO.find(wrongTopicInfo.getId());
		
		questionDao = new QuestionInfoDAO(this);
		
		wrongDao = new WrongTopicInfoDAO(this);
		initHead();
	}
	
	private void initHead() {
		ib_back.setVisibility(View.VISIBLE);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("问题描述");
		
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myfinish();
			}
		});
	}

	@OnClick({R.id.ask_bt_submit})
	public void clickMethod(View view) {
		switch (view.getId()) {
		case R.id.ask_bt_submit:
			
			// needUpload marks a topic the server has never received. In that case the question
			// cannot simply refer to the topic by id, so the whole topic goes with it.
			boolean needUpload = wrongTopicInfo.isNeedUpload();
			if (needUpload) {  //错题未上传过，连同错题一起提交问题
				askSubmit_no();
			}else {  //错题已上传过，只提交问题
				askSubmit();
			}
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * 向服务器提交尚未上传过的错题（含图片）及问题
	 */
	private void askSubmit_no() {
		
		// The keyboard is closed before reading the remark and building the request.
		KeyBoardUtils.closeKeybord(ask_et_remark, this);
		RequestParams params = new RequestParams();
		
		// Every value the success callback needs is captured in a final local, so the anonymous
		// class can read it later.
		final String wrongTopicId = wrongTopicInfo.getId();
		final String userId = userInfo.userId;
		final String photoId = wrongTopicInfo.getPhotoId();
		final String belongGrade = userInfo.grade;
		final String belongSubject = wrongTopicInfo.getSubject();
		//错题类型
		final String wrongType = wrongTopicInfo.getWrongType();
		//错题解释
		final String wrongTopicRemark = wrongTopicInfo.getRemark();
		//是否是重点难点
		final boolean isEmphasis = wrongTopicInfo.isEmphasis();
		//是否是提问
		final boolean isQuestion = wrongTopicInfo.isQuestion();
		//艾宾浩斯复习曲线节点
		final String reviewNode = wrongTopicInfo.getReviewNode();
		//错题复习次数
		final int reviewCount = wrongTopicInfo.getReviewCount();
		//上一次复习时间
		final long lastReviewTime = wrongTopicInfo.getLastReviewTime();
		//下次复习时间
		final long nextReviewTime = wrongTopicInfo.getNextReviewTime();
		//错题创建时间
		final long wrongTopicCreateTime = wrongTopicInfo.getCreateTime();
		//问题编号
		final String questionId = UUID.randomUUID().toString().replace("-", "");
		//问题解释
		final String questionRemark = ask_et_remark.getText().toString().trim();
		//问题创建时间
		final long questionCreateTime = Calendar.getInstance().getTimeInMillis();
		//向服务器发送的文件
		File photoFile = new File(MyApplication.FILE_PATH_IMAGES_BIG, photoId + ".jpg");
				
		params.addBodyParameter("wrongTopicId", wrongTopicId);
		params.addBodyParameter("userId", userId );
		params.addBodyParameter("photoId", photoId);
		params.addBodyParameter("belongGrade", belongGrade);
		params.addBodyParameter("belongSubject", belongSubject);
		params.addBodyParameter("wrongType", wrongType);
		params.addBodyParameter("wrongTopicRemark", wrongTopicRemark);
		params.addBodyParameter("isEmphasis", isEmphasis + "");
		params.addBodyParameter("isQuestion", isQuestion + "");
		params.addBodyParameter("reviewNode", reviewNode);
		params.addBodyParameter("reviewCount", reviewCount + "");
		params.addBodyParameter("lastReviewTime", lastReviewTime + "");
		params.addBodyParameter("nextReviewTime", nextReviewTime + "");
		params.addBodyParameter("wrongTopicCreateTime", wrongTopicCreateTime + "");
		params.addBodyParameter("questionId", questionId);
		// An empty or blank remark is replaced on the wire by a default prompt. trim() above turns
		// an all-space entry into empty.
		params.addBodyParameter("questionRemark", TextUtils.isEmpty(questionRemark) ? "老师,这道题的正确做法是怎样的呢?" : questionRemark);
		params.addBodyParameter("questionCreateTime", questionCreateTime + "");
		params.addBodyParameter("photoFile",photoFile);
		
		// CHttpUtils calls RequestCallBackOk with the result. When isOk is false nothing is saved,
		// no result is set and the activity stays open.
		CHttpUtils cHttpUtils = new CHttpUtils(this) {
			
			@Override
			public void RequestCallBackOk(Boolean isOk, JSONObject jb) {
				if (isOk) {
					QuestionInfo questionInfo = new QuestionInfo();
					
					questionInfo.setId(questionId);  //提问的id
					questionInfo.setUserId(userInfo.userId);  //提问者id
					questionInfo.setPhotoId(photoId);  //提问的照片id
					questionInfo.setGrade(belongGrade);  //提问者的年级
					questionInfo.setSubject(belongSubject);  //所属的科目
					if (TextUtils.isEmpty(questionRemark)) {  //初始化默认的提问题目描述
						questionInfo.setRemark("老师，这道题正确做法是怎样的呢？");
					}else {
						questionInfo.setRemark(questionRemark); //问题的描述
					}
					// The local createTime is the wrong topic's creation time, not
					// questionCreateTime; changeTime is set to the current moment.
					questionInfo.setCreateTime(wrongTopicInfo.getCreateTime());  //错题创建的时间
					questionInfo.setChangeTime(Calendar.getInstance().getTimeInMillis());   //问题改变的时间
					questionInfo.setHasNewAnswer(false);   //是否拥有新的追问回答
					questionInfo.setStatus(QuestionStatusEnum.WAIT_TO_SOLVE.name());
					questionInfo.setOrder(QuestionStatusEnum.WAIT_TO_SOLVE.getOrder());
					questionDao.save(questionInfo);
					
					// The server now holds the full topic, so needUpload and change are both
					// cleared. Otherwise a later sync would see the topic as pending.
					wrongTopicInfo.setQuestion(true);  //设置为提问过的问题
					wrongTopicInfo.setNeedUpload(false);   //设置为已经上传过服务器标志
					wrongTopicInfo.setRelativedQuestionId(questionId); //绑定提问id
					wrongTopicInfo.setChange(false);  //再也不用更新了
					
					wrongDao.update(wrongTopicInfo);
					
					// The result carries the new question id back to the activity that started
					// this one. It is set before myfinish so the caller receives it.
					Intent intent = new Intent();
					intent.putExtra("relativedQuestionId", questionId);  //绑定这个错题的提问ID
					setResult(RESULT_OK, intent);
					
					T.show(AskQuestionActivity.this, "问题提交成功", Toast.LENGTH_SHORT);
					
					// The saved QuestionInfo is passed to the detail screen as an extra, and this
					// screen then finishes.
					Intent intent2 = new Intent(AskQuestionActivity.this, QuestionDetailActivity.class);
					intent2.putExtra("questionInfo", questionInfo);
					startActivity(intent2);
					
					myfinish();
				}
			}
		};
		
		cHttpUtils.execute(HttpRequest.HttpMethod.POST, getString(R.string.submitQustion_no), params);
	}


	/**
	 * 向服务器提交问题，并将问题关联到错题
	 */
	private void askSubmit() {
		
		// This path runs only when needUpload is false, so the topic is already on the server and
		// only question fields are posted.
		KeyBoardUtils.closeKeybord(ask_et_remark, this);
		final String remark = ask_et_remark.getText().toString().trim();
		
		RequestParams params = new RequestParams();
		
		// Built the same way as in askSubmit_no: a 32-character hex id shared by the server
		// request and the local record.
		final String questionId = UUID.randomUUID().toString().replace("-", "");
		final String subject = wrongTopicInfo.getSubject();
		final String gradeEnum = userInfo.grade;
		final String photoId = wrongTopicInfo.getPhotoId();
		final String wrongTopicId = wrongTopicInfo.getId();
		
		params.addBodyParameter("questionId", questionId);
		params.addBodyParameter("wrongTopicId", wrongTopicId);
		params.addBodyParameter("belongUserId", userInfo.userId);
		params.addBodyParameter("photoId", wrongTopicInfo.getPhotoId());
		params.addBodyParameter("belongGrade", gradeEnum);
		params.addBodyParameter("belongSubject", subject);
		params.addBodyParameter("remark", TextUtils.isEmpty(remark) ? "老师,这道题的正确做法是怎样的呢?" : remark);
		// The question's createTime posted here is the wrong topic's creation time, matching what
		// is stored locally below.
		params.addBodyParameter("createTime", wrongTopicInfo.getCreateTime() + "");
		
		CHttpUtils cHttpUtils = new CHttpUtils(this) {
			
			@Override
			public void RequestCallBackOk(Boolean isOk, JSONObject jb) {
				if (isOk) {
					
					QuestionInfo questionInfo = new QuestionInfo();
					
					questionInfo.setId(questionId);  //提问的id
					questionInfo.setUserId(userInfo.userId);  //提问者id
					questionInfo.setPhotoId(photoId);  //提问的照片id
					questionInfo.setGrade(gradeEnum);  //提问者的年级
					questionInfo.setSubject(subject);  //所属的科目
					if (TextUtils.isEmpty(remark)) {  //初始化默认的提问题目描述
						questionInfo.setRemark("老师，这道题正确做法是怎样的呢？");
					}else {
						questionInfo.setRemark(remark); //问题的描述
					}
					questionInfo.setCreateTime(wrongTopicInfo.getCreateTime());  //错题创建的时间
					questionInfo.setChangeTime(Calendar.getInstance().getTimeInMillis());   //问题改变的时间
					questionInfo.setHasNewAnswer(false);   //是否拥有新的追问回答
					questionInfo.setStatus(QuestionStatusEnum.WAIT_TO_SOLVE.name());
					questionInfo.setOrder(QuestionStatusEnum.WAIT_TO_SOLVE.getOrder());
					questionDao.save(questionInfo);
					
					wrongTopicInfo.setQuestion(true);  //设置为提问过的问题
					wrongTopicInfo.setRelativedQuestionId(questionId); //绑定提问id
					// Unlike askSubmit_no, the topic is marked changed and needUpload is left
					// false. The new question link is recorded on the topic as a local change.
					wrongTopicInfo.setChange(true);
					
					wrongDao.update(wrongTopicInfo);
					
					Intent intent = new Intent();
					intent.putExtra("relativedQuestionId", questionId);  //绑定这个错题的提问ID
					setResult(RESULT_OK, intent);
					
					T.show(AskQuestionActivity.this, "问题提交成功", Toast.LENGTH_SHORT);
					
					Intent intent2 = new Intent(AskQuestionActivity.this, QuestionDetailActivity.class);
					intent2.putExtra("questionInfo", questionInfo);
					startActivity(intent2);
					
					myfinish();
				}
			}
		};
		
		// Posts to a different endpoint from askSubmit_no. The two requests use different field
		// names, for example belongUserId and remark instead of userId and questionRemark.
		cHttpUtils.execute(HttpRequest.HttpMethod.POST, getString(R.string.submitQustion), params);
	}
}
