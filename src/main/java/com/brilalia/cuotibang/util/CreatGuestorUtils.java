/*
 * Makes sure a user who is not logged in has a visitor id registered with the server, then reports
 * the outcome through creaedInfoOk. A missing id is made from a random UUID without dashes and
 * also becomes userId. Success is stored in userInfo, so later calls skip the upload.
 */
package com.brilalia.cuotibang.util;

import android.content.Context;
import android.text.TextUtils;

import com.brilalia.cuotibang.R;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.UUID;

import org.json.JSONObject;

public abstract class CreatGuestorUtils {
	private Context context;

	public UserInfo userInfo;

	public CreatGuestorUtils(Context activity) {
		this.context = activity;
		this.userInfo = UserInfo.getUserInfo(activity);
	}

	public abstract void creaedInfoOk(boolean isOk);

	public void createdGuestorInfo() {
		if (!userInfo.isLogin) {
			if (TextUtils.isEmpty(userInfo.visitorId)) {
				// 创建游客ID
				userInfo.visitorId = UUID.randomUUID().toString()
						.replace("-", "").trim();
				userInfo.userId = userInfo.visitorId;
				userInfo.update();
			}

			// 游客首次使用，调用游客信息注册接口
			if (!userInfo.isUploadGuestorInfo) {
				RequestParams params = new RequestParams();
				params.addBodyParameter("visitorId", userInfo.visitorId);
				CHttpUtils cHttpUtils = new CHttpUtils(context) {

					@Override
					public void RequestCallBackOk(Boolean isOk, JSONObject res) {
						if (isOk) {
							userInfo.isUploadGuestorInfo = true;
							userInfo.grade = "UNKNOWN";
							userInfo.update();
						}
						creaedInfoOk(isOk);
					}
				};
				cHttpUtils.execute(HttpRequest.HttpMethod.POST,
						context.getString(R.string.uploadGuestorInfo), params);

			} else {
				creaedInfoOk(true);
			}
		} else {
			creaedInfoOk(true);

		}

	}

}
