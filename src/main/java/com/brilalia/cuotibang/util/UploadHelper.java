package com.brilalia.cuotibang.util;

import android.text.TextUtils;

import com.brilalia.cuotibang.entity.HttpRequestParams;
import com.brilalia.cuotibang.entity.WrongTopicInfo;

import java.io.File;
import java.util.Map;

/**
 * Builds the body of a wrong-topic upload. Key names are those the download (MainFragment
 * downloadWrong) reads back, plus the photo file as "photoFile".
 */
public class UploadHelper {

	/** Null values stay in the map; UploadUtils leaves them out of the request. */
	public static Map<String, Object> setBodyParams(WrongTopicInfo info, HttpRequestParams params) {
		Map<String, Object> body = params.getBodyParams();
		body.put("wrongTopicId", info.getId());
		body.put("userId", info.getUserId());
		body.put("belongGrade", info.getGrade());
		body.put("belongSubject", info.getSubject());
		body.put("photoId", info.getPhotoId());
		body.put("remark", info.getRemark());
		// An empty wrong type or the text "null" counts as not set, as in the sync request.
		String wrongType = info.getWrongType();
		if (!TextUtils.isEmpty(wrongType) && !"null".equals(wrongType)) {
			body.put("wrongType", wrongType);
		}
		body.put("isEmphasis", info.isEmphasis() + "");
		body.put("isQuestion", info.isQuestion() + "");
		body.put("relativeQuestionId", info.getRelativedQuestionId());
		body.put("reviewNode", info.getReviewNode());
		body.put("reviewCount", info.getReviewCount() + "");
		body.put("createTime", info.getCreateTime() + "");
		body.put("lastReviewTime", info.getLastReviewTime() + "");
		body.put("nextReviewTime", info.getNextReviewTime() + "");
		if (!TextUtils.isEmpty(info.getPhotoPath())) {
			body.put("photoFile", new File(info.getPhotoPath()));
		}
		return body;
	}
}
