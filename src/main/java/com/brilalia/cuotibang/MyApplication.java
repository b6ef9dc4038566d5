/*
 * Sets up process-wide state when the app starts. It picks a storage root (the external card if
 * present, else a hidden folder beside the app's private files directory), creates five media
 * folders under it and publishes their paths as static strings. While the updataDB flag in the
 * app_info preferences is still true, it drops the answer and question tables; after that it sets
 * up analytics and the push service and creates the shared bitmap loader.
 */
package com.brilalia.cuotibang;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.brilalia.cuotibang.entity.AnswerInfo;
import com.brilalia.cuotibang.entity.QuestionInfo;
import com.brilalia.cuotibang.util.Common;
import com.brilalia.cuotibang.util.UserInfo;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Set;

public class MyApplication extends Application {

	private static MyApplication myApplication;
	
	public static final int UPDATE_VERSION_NOTIFICATION_ID = 0;
	
	public static Context mcontext;
	
	//App保存临时图片文件路径
	public static String FILE_PATH_TEMP;
	//App保存小图片文件路径
	public static String FILE_PATH_IMAGES_SMALL;
	//App保存中图片文件路径
	public static String FILE_PATH_IMAGES_MIDDLE;
	//App保存大图片文件路径
	public static String FILE_PATH_IMAGES_BIG;
	
	public static String FILE_PATH_AUDIO;

	public static BitmapUtils bitmapUtils;
	
	public SharedPreferences appSp;

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept so that getInstance returns this running instance once onCreate has run.
		myApplication = this;
		
		UserInfo userInfo = UserInfo.getUserInfo(this);
		/**
		 * 保存APP数据
		 */
		appSp = getSharedPreferences("app_info", Context.MODE_PRIVATE);
		
		// Runs before the database and push setup, so the FILE_PATH fields are filled early in
		// startup.
		init_app_path();
		
		/**
		 * 数据库升级
		 */
		boolean updataDB = appSp.getBoolean("updataDB", true);
		if (updataDB == true) {
			updataDB();  //数据库升级
		}
		
		//友盟统计设置
		MobclickAgent.setDebugMode(true);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);
        
        //极光推送
     	if (userInfo.isLogin) {
     		// A logged-in user's id is bound as the push alias. The callback ignores the result,
     		// and init runs on both branches.
     		JPushInterface.setAlias(getApplicationContext(),userInfo.userId, new TagAliasCallback() {
     			@Override
     			public void gotResult(int arg0, String arg1, Set<String> arg2) {}
     		});
     		JPushInterface.init(this); 		
     	}else{
     		JPushInterface.init(this); 
     	}
     	
     	bitmapUtils = new BitmapUtils(this);
	}
	
	/**
	 * 初始化应用目录
	 */
	public void init_app_path(){
		
		// The private path ends in "/.", so the folders become hidden. For example, if filesDir is
		// /data/data/pkg/files, the temp folder is /data/data/pkg/.temp/.
		String appPath = getAppPath();
		
		String basePath = "";
		
		if(Common.isSDcardExist()){
			basePath = Common.getSDFilePath();
		}else{  
			basePath = appPath;
		}

		FILE_PATH_TEMP = basePath + "temp/";
		FILE_PATH_IMAGES_SMALL = basePath + "images/small/";
		FILE_PATH_IMAGES_MIDDLE = basePath + "images/middle/";
		FILE_PATH_IMAGES_BIG = basePath + "images/big/";
		FILE_PATH_AUDIO = basePath + "audio/";
		
		// mkdirs also creates missing parents, so images/ is made along with small/. Its result is
		// not checked.
		File fileTemp = new File(FILE_PATH_TEMP);
		if(!fileTemp.exists()){
			fileTemp.mkdirs();
		}
		File fileSmall = new File(FILE_PATH_IMAGES_SMALL);
		if(!fileSmall.exists()){
			fileSmall.mkdirs();
		}
		File fileMedium = new File(FILE_PATH_IMAGES_MIDDLE);
		if(!fileMedium.exists()){
			fileMedium.mkdirs();
		}
		File fileBig = new File(FILE_PATH_IMAGES_BIG);
		if(!fileBig.exists()){
			fileBig.mkdirs();
		}
		File fileAudio = new File(FILE_PATH_AUDIO);
		if(!fileAudio.exists()){
			fileAudio.mkdirs();
		}
	}
	
	public String getAppPath(){
		String path = getApplicationContext().getFilesDir().getParent() + "/.";
		return path;
	}
	
	public static synchronized MyApplication getInstance() {
		if(myApplication == null){
			myApplication = new MyApplication();
		}
		return myApplication;
	}
	
	
	protected String dbName = "cuotibang.db";  
	
	/**
	 * 判断升级数据库，删除表
	 */
	public void updataDB() {
		
		// Opens or creates the database file named by dbName.
		DbUtils db = DbUtils.create(this, dbName);
		try {
			db.dropTable(AnswerInfo.class);
			db.dropTable(QuestionInfo.class);
			
			// The flag is written only when both drops succeed; the commit is synchronous.
			SharedPreferences.Editor editor = appSp.edit();
			editor.putBoolean("updataDB", false);
			editor.commit();
			
		} catch (DbException e) {
			e.printStackTrace();
		}
		
	}
}
