/*
 * Asks the server whether a newer app build exists and offers it. getVersionInfo posts the
 * installed version code with CHttpUtils. When the reply's data says the build is not newest, it
 * stores the name, notes, URL, size and forced flag. It then lights the settings red dot and calls
 * showDownloadDialog unless that version was ignored. The dialog opens an APK already at savePath
 * or starts UpdateVersionService; it reads the fields from the reply, so calling it before a reply
 * shows empty defaults.
 */
package com.brilalia.cuotibang.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.brilalia.cuotibang.MyApplication;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.dialog.CheckVersionDialog;
import com.brilalia.cuotibang.entity.DownloadItemBean;
import com.brilalia.cuotibang.service.UpdateVersionService;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

import org.json.JSONObject;

public class Version2 
{	
	String version = "";
	String desc = "";
	String downloadurl = "";
	int filesize = 0;
	private boolean isForced;
	String savePath="";
	private boolean isShow=false;
	/**
	 * isShow marks a check the user asked for: it adds the up-to-date toast and bypasses an
	 * ignored version.
	 */
	public Version2(Context context,boolean isShow) 
	{
		this.context = context;
		this.isShow=isShow;

	}

	private Context context;
	private CheckVersionDialog tipdialog;

	public void getVersionInfo(){
		RequestParams params=new RequestParams();
		params.addBodyParameter("versionNo", AppUtils.getVersionCode(context)+"");
		CHttpUtils cHttpUtils=new CHttpUtils(context){

			@Override
			public void RequestCallBackOk(Boolean isOk,
					JSONObject t) {
				if (isOk) {
					// Missing or malformed fields fall into the empty catch, so nothing is shown
					// or flagged.
					try {
						String text=t.getString("data");
						final JSONObject resultJson=new JSONObject(text);
						boolean isNewest=resultJson.getBoolean("isNewest");
						if (!isNewest) {
							isForced=resultJson.getBoolean("isForced");
							version = resultJson.getString("versionName");
							desc = resultJson.getString("description");
							downloadurl = resultJson.getString("apkUrl");
							filesize = resultJson.getInt("apkSize");
							String apkName = "cuotibang." + version + ".apk";
							// If the version name holds a path separator, the built name differs
							// from its getName result, so the update is dropped.
							if (!apkName.equals(new File(apkName).getName())) {
								return;
							}
							savePath = MyApplication.FILE_PATH_TEMP + apkName;
							// The red dot is lit even when the dialog is then suppressed for an
							// ignored version.
							ShowRedPoint.is_setting=true;
							ShowRedPoint.getPoint(context).updataRedPoint();
							// A version ignored with 忽略 is not offered again at start; a check the
							// user asks for, and a forced update, still offer it.
							String ignored = context.getSharedPreferences("version_info", Context.MODE_PRIVATE).getString("version_info", "");
							if (isShow || isForced || !version.equals(ignored)) {
								showDownloadDialog();
							}
									
						}else {
							if (isShow) {
								T.show(context, "当前已是最新版本", Toast.LENGTH_SHORT);
							}
							
						}

							
						} catch (Exception e) {
					}
				}
				
				
			}
		};
		cHttpUtils.execute(HttpRequest.HttpMethod.POST, context.getString(R.string.checkUpdata), params);
	}
	
	
	public void showDownloadDialog()
	{
		
		this.tipdialog = new CheckVersionDialog(context);
		// The forced flag from the reply is passed to the dialog before its text is set.
		tipdialog.isForceUpdata(isForced);
		tipdialog.setTitle("发现新版本: " + version);
		tipdialog.setMsg(desc);
		final File file = new File(savePath);
		if(file.exists()){
			tipdialog.setConfimButtonText("立即安装");		
		}else{
			tipdialog.setConfimButtonText("立即更新");
		}
		
		tipdialog.setClickCallback(new CheckVersionDialog.IClickCallback()
		{
			@Override
			public void onCancel()
			{
				tipdialog.dismiss();
			}
			
			@Override
			public void onConfirm()
			{
				if (file.exists())
				{
					SpocketHelper.openApk(file, context);
					tipdialog.dismiss();
				}
				else
				{
					
					DownloadItemBean download = new DownloadItemBean();
					download.title = "错题帮" + version + "版本升级";
					download.save_path = savePath;
					download.total_size = filesize;
					download.url = downloadurl;
					Intent intent = new Intent(context,UpdateVersionService.class);
					intent.putExtra("download", download);
					context.startService(intent);
					tipdialog.dismiss();
				}
				
			}

			
			@Override
			public void onNeglect()
			{
				SharedPreferences sp=context.getSharedPreferences("version_info", Context.MODE_PRIVATE);
				// This saves the same key that getVersionInfo compares against, so this version is
				// not offered again at start.
				sp.edit().putString("version_info", version).commit();
				tipdialog.setNeglectBackgound(true);
				tipdialog.dismiss();
			}
		});
		tipdialog.show();
	}
	
	
}
