/*
 * Abstract version check on top of AsyncHandle: runTask does no work, and handleData compares the
 * reply's "version" with the installed package version. If they differ, it opens the update
 * dialog; otherwise it reports being current. Subclasses receive state codes through
 * showVersionState: 4 when a different version is found, 2 when current, 3 when a download starts.
 * The dialog installs an APK already at savePath, or else starts UpdateVersionService to fetch it.
 */
package com.brilalia.cuotibang.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brilalia.cuotibang.MyApplication;
import com.brilalia.cuotibang.dialog.CheckVersionDialog;
import com.brilalia.cuotibang.entity.DownloadItemBean;
import com.brilalia.cuotibang.service.UpdateVersionService;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 版本检测更新
 */
public abstract class  Version extends AsyncHandle
{
	/**
	 * This default path is replaced in handleData by a name that includes the version.
	 */
	private String savePath = MyApplication.FILE_PATH_TEMP + "cuotibang.apk";
	private String desc;
	private String datetime;
	private String downloadurl;
	private String localVersion;
	private boolean downloadImmediately = false;
	private boolean showTips = false;
	private String version;
	private int filesize;
	private Context context;
	private boolean isshowVerD=true;
	
	private int versionState = 0;
	public Version(Context context, boolean downloadImmediately, boolean showtips)
	{
		this.context = context;
		this.localVersion = SpocketHelper.getPackageVersion(context);
		this.downloadImmediately = downloadImmediately;
		this.showTips = showtips;
	}
	
	public Version(Context context, boolean downloadImmediately, boolean showtips,boolean isshowVerD)
	{
		this.context = context;
		this.localVersion = SpocketHelper.getPackageVersion(context);
		this.downloadImmediately = downloadImmediately;
		this.showTips = showtips;
		this.isshowVerD=isshowVerD;
	}
	private CheckVersionDialog tipdialog;
	public void showDownloadDialog()
	{
		this.tipdialog = new CheckVersionDialog(context);
		tipdialog.setTitle("发现新版本: " + version);
		tipdialog.setMsg(desc);
		final File file = new File(savePath);
		// The button label is chosen once, when the dialog is built; onConfirm checks the file
		// again when clicked.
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
					showVersionState(3);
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
				// Ignoring stores the version under "version_info" in the "version_info"
				// preferences, the same key Version2 reads.
				sp.edit().putString("version_info", version).commit();
				tipdialog.setNeglectBackgound(true);
				tipdialog.dismiss();
			}
		});
		tipdialog.show();
	}

	public abstract void showLatestVersion(String desc, String url, String filesize, String version);
	public abstract void showVersionState(int state);
	@Override
	protected String runTask(Map<String, Object> parameters) {
		return "";
	}
	@Override
	protected void handleData(JSONObject content,Map<String, Object> parameters) throws JSONException {
		// Any failure, including a missing key, lands in the empty catch, so no state callback or
		// dialog follows.
		try {
			version=content.getString("version");
			// Any string difference counts as new; version numbers are not ordered.
			if (!version .equals(localVersion))
			{
				version=content.getString("version");
				desc  =content.getString("changelog");
				downloadurl =content.getString("update_url");
				datetime="";
				filesize=content.getInt("pkg_size");
				String apkName = "niannian."+ version + ".apk";
				// A version containing a path separator, such as "1/2", makes getName return only
				// the last segment, so the check stops without a dialog.
				if (!apkName.equals(new File(apkName).getName())) {
					return;
				}
				savePath = MyApplication.FILE_PATH_TEMP + apkName;
				showVersionState(4);
				showDownloadDialog();
			}
			else
			{
				showVersionState(2);
				if(showTips){
					Common.tip(context, "已经是最新版本");
				}
			}
		} catch (Exception e) {
			
		}
	}
}
