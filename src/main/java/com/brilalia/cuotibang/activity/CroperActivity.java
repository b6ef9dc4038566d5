/*
 * Shows the image from the "inputPath" intent extra in a crop view, lets the user rotate it and
 * pick a subject, then saves a compressed JPEG of the crop and a new WrongTopicInfo record, starts
 * UploadWrongService and closes with RESULT_OK. The repeat button closes with RESULT_CANCELED
 * instead. onCreate fixes the setup order: the path must be read before initUi decodes it, and
 * initUi must assign the buttons and the progress dialog before initEvent attaches listeners. The
 * record built in initData is shared with the submit handler, which fills in subject, ids and
 * photo path.
 */
package com.brilalia.cuotibang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brilalia.cuotibang.BaseActivity;
import com.brilalia.cuotibang.MyApplication;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.dao.WrongTopicInfoDAO;
import com.brilalia.cuotibang.entity.WrongTopicInfo;
import com.brilalia.cuotibang.myenum.SubjectEnum;
import com.brilalia.cuotibang.service.UploadWrongService;
import com.brilalia.cuotibang.util.ImageUtils;
import com.brilalia.cuotibang.util.T;
import com.edmodo.cropper.CropImageView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

public class CroperActivity extends BaseActivity {

	@ViewInject(R.id.coper_rg)
	private RadioGroup coper_rg;

	private Context context;
	private String intent_inputPath;
	private WrongTopicInfoDAO dao;

	/** 图片裁切框 */
	private CropImageView cropImageView;
	/** 裁切后所得的图片 */
	private Bitmap croppedImage;
	/**
	 * Standard subject name from SubjectEnum; it stays null until a radio button is checked, which
	 * the submit handler tests before saving anything.
	 */
	private String subject;

	/**
	 * Negative angle, so each rotate press turns the image 90 degrees counterclockwise in the crop
	 * view.
	 */
	private static final int ROTATE_NINETY_DEGREES = -90;
	private ImageButton Button_repeat;
	private ImageButton button_rotate;
	private ImageButton button_submit;

	private WrongTopicInfo info;
	private ProgressDialog pd;
	private String photoId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coper);
		ViewUtils.inject(this);

		context = this;
		getIntentParams();
		initUi();
		initData();
		initEvent();

	}

	@Override
	protected void onDestroy() {
		// pd is created in initUi during onCreate, so it exists by the time the screen is
		// destroyed.
		pd.dismiss();
		super.onDestroy();
	}

	private void initData() {
		dao = new WrongTopicInfoDAO(context);

		info = new WrongTopicInfo();
		info.setUserId(userInfo.userId);
		info.setGrade(userInfo.grade);
		info.setRemark(null);
		info.setEmphasis(false);
		info.setQuestion(false);
		info.setNeedUpload(true);
		info.setChange(false);

		long now = Calendar.getInstance().getTimeInMillis();
		info.setCreateTime(now);
		// The first review is due one day after creation: 24 * 60 * 60 * 1000 = 86,400,000 ms.
		info.setNextReviewTime(now + 24 * 60 * 60 * 1000);
		info.setReviewCount(0);
		info.setReviewNode("NODE_1");
		info.setLastReviewTime(now);
		info.setRelativedQuestionId(null);
		info.setPhotoPath("");
	}

	private void getIntentParams() {
		intent_inputPath = getIntent().getStringExtra("inputPath");
	}

	private void initEvent() {
		coper_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = (RadioButton) group.findViewById(checkedId);
				// The hint must match a SubjectEnum constant name exactly, otherwise valueOf
				// throws IllegalArgumentException.
				subject = rb.getHint().toString().trim();

				// 得到hint后，使用SubjectEnum转换为标准名称
				subject=SubjectEnum.valueOf(subject).toString();

			}
		});

		button_submit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// 防止用户没有选择科目
				if (TextUtils.isEmpty(subject)) {
					T.show(context, "请选择科目", Toast.LENGTH_SHORT);
				} else {
					// The dialog stays up until the worker thread finishes and the activity
					// closes.
					pd.show();
					// 根据用户选择的科目，设置科目
					info.setSubject(subject);

					// 得到裁切后的图片
					croppedImage = cropImageView.getCroppedImage();

					// The crop is read from the view on the UI thread before this worker starts;
					// compression, file writing and the database save run off the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// With the dashes removed each id is a 32-character hex string; the
							// record id and the photo id are generated separately.
							String id = UUID.randomUUID().toString()
									.replace("-", "").trim();
							info.setId(id);

							photoId = UUID.randomUUID().toString()
									.replace("-", "").trim();

							info.setPhotoId(photoId);

							// 在保存大图前，先压缩大图
							Bitmap bitmap = ImageUtils.comp(croppedImage,
									getWindowManager());

							// The file name is the photoId, which ties the saved JPEG to the
							// record's photoId.
							File outputImage = new File(
									MyApplication.FILE_PATH_IMAGES_BIG,
									photoId + ".jpg");
							ImageUtils.saveImage(outputImage.getPath(), bitmap);

							// 完善保存真实错题记录的photoPath
							info.setPhotoPath(outputImage.getAbsolutePath());

							// 保存真实错题记录
							dao.save(info);

							// 去开启UploadWrongService进行上传错题的服务
							Intent intent2 = new Intent(context,
									UploadWrongService.class);
							// Started only after dao.save returns, so the new record is already
							// stored with needUpload set when the service runs.
							context.startService(intent2);

							// 执行setResult(RESULT_OK)后关闭页面
							setResult(Activity.RESULT_OK);
							myfinish();
						}
					}).start();

				}

			}
		});

		button_rotate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				cropImageView.rotateImage(ROTATE_NINETY_DEGREES);
			}
		});

		Button_repeat.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 执行setResult(RESULT_CANCELED)后关闭页面
				setResult(Activity.RESULT_CANCELED);
				myfinish();

			}
		});

	}

	private void initUi() {
		// 获取屏幕设备的对象
		Display display = getWindowManager().getDefaultDisplay();
		// Decode options that shrink the picture; a sample size of 3 subsamples the source so a
		// large photo needs less memory in the crop view.
		BitmapFactory.Options opts = new BitmapFactory.Options();

		// 设置采集获得的bitmap的大小
		opts.outWidth = display.getWidth();
		opts.outHeight = display.getHeight();

		// 设置缩放倍率，减小采集得到的bitmap的大小
		opts.inSampleSize = 3;

		// 设置bitmap的配置，以便不使用时使用缓存文件被回收
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		// 不进行抖动处理
		opts.inDither = false;
		// 图片解码的临时存储器大小
		opts.inTempStorage = new byte[12 * 1024];

		cropImageView = (CropImageView) findViewById(R.id.CropImageView);
		button_submit = (ImageButton) findViewById(R.id.Button_submit);
		button_rotate = (ImageButton) findViewById(R.id.Button_rotate);
		Button_repeat = (ImageButton) findViewById(R.id.Button_repeat);
		// intent_inputPath is set by getIntentParams, which onCreate calls before initUi.
		File inputImage = new File(intent_inputPath);

		Bitmap bitmap = BitmapFactory.decodeFile(inputImage.getPath(), opts);

		cropImageView.setImageBitmap(bitmap);

		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在保存,请稍候...");
	}

}
