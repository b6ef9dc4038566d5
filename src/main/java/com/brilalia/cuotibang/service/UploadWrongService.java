/*
 * Uploads locally changed wrong-topic records to the server, but only over Wi-Fi. onStartCommand
 * loads the records the DAO marks as needing sync, runs createdGuestorInfo, and only in its
 * success callback posts one request per record. Each reply whose code is OK clears the record's
 * upload and change flags in the database. The service stops itself when there is no Wi-Fi or
 * nothing to send, when the guest step fails, or when the last pending request has answered.
 */
package com.brilalia.cuotibang.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.dao.WrongTopicInfoDAO;
import com.brilalia.cuotibang.entity.HttpRequestParams;
import com.brilalia.cuotibang.entity.WrongTopicInfo;
import com.brilalia.cuotibang.util.CreatGuestorUtils;
import com.brilalia.cuotibang.util.ErrorCode;
import com.brilalia.cuotibang.util.NetUtils;
import com.brilalia.cuotibang.util.UploadHelper;
import com.brilalia.cuotibang.util.UploadUtils;
import com.brilalia.cuotibang.util.UserInfo;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadWrongService extends Service {
    private Context context;
    private String uploadUri;
    private WrongTopicInfoDAO dao;
    UserInfo userInfo;
    /** Uploads sent and not yet answered; the service stops when the last one is answered. */
    private int uploadsLeft = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        userInfo = UserInfo.getUserInfo(this);
        uploadUri = getString(R.string.uploadWrongInfos);
        dao = new WrongTopicInfoDAO(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without Wi-Fi nothing is sent; the records stay flagged and are picked up on a later
        // start.
        if (!NetUtils.isWifi(context)) {
            this.stopSelf();

            return START_STICKY_COMPATIBILITY;
        } else {
            final List<WrongTopicInfo> findAllNeedSync = dao.findAllNeedSync();
            if (findAllNeedSync == null || findAllNeedSync.size() == 0) {
                this.stopSelf();

                return START_STICKY_COMPATIBILITY;
            }
            //创建访客信息，之后再上传
            final HashMap<String, String> map = new HashMap<String, String>();

            // Uploads begin only from this callback; a false result stops the service with nothing
            // sent.
            new CreatGuestorUtils(this) {
                @Override
                public void creaedInfoOk(boolean createdOk) {
                    if (createdOk) {
                        uploadWrongTopicInfo(findAllNeedSync);
                    } else {
                        UploadWrongService.this.stopSelf();
                    }
                }
            }.createdGuestorInfo();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 上传错题到服务器
     */
    private void uploadWrongTopicInfo(List<WrongTopicInfo> findAllNeedSync) {

        // One header map is shared by every request in the batch.
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Requested-With", "Terminal");
        // The counter is raised by the whole batch before any request goes out, so an early reply
        // cannot bring it to zero while others are still unsent. Example: three records set it to
        // 3, and only the third reply reaches 0 and stops the service.
        uploadsLeft += findAllNeedSync.size();

        for (final WrongTopicInfo wrongTopicInfo : findAllNeedSync) {
            HttpRequestParams params = new HttpRequestParams();
            Map<String, Object> bodyParams = UploadHelper.setBodyParams(wrongTopicInfo, params);

            UploadUtils.doUpload(uploadUri, HttpRequest.HttpMethod.POST, headerParams, null, bodyParams, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    String json = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int code = jsonObject.getInt("code");
                        // Records with another code, or whose reply is not valid JSON, keep their
                        // flags and are sent again on a later run.
                        if (ErrorCode.OK == code) {
                            wrongTopicInfo.setNeedUpload(false);
                            wrongTopicInfo.setChange(false);
                            dao.update(wrongTopicInfo);
                            WrongTopicInfo wrongTopicInfo2 = dao.find(wrongTopicInfo.getId());
                            System.out.println();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The counter drops whatever the reply says, so a bad reply still lets the
                    // service stop.
                    if (--uploadsLeft == 0) {
                        UploadWrongService.this.stopSelf();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    System.out.println();
                    // A failed request counts the same as a reply, and its record stays flagged.
                    if (--uploadsLeft == 0) {
                        UploadWrongService.this.stopSelf();
                    }
                }
            });
        }
    }
}
