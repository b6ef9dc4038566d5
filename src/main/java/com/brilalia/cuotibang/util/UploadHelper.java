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

	public static Map<String, Object> setBodyParams(WrongTopicInfo info, HttpRequestParams params) {
		Map<String, Object> body = params.getBodyParams();
		put(body, "wrongTopicId", info.getId());
		put(body, "userId", info.getUserId());
		put(body, "belongGrade", info.getGrade());
		put(body, "belongSubject", info.getSubject());
		put(body, "photoId", info.getPhotoId());
		put(body, "remark", info.getRemark());
		// An empty wrong type or the text "null" counts as not set, as in the sync request.
		String wrongType = info.getWrongType();
		if (!TextUtils.isEmpty(wrongType) && !"null".equals(wrongType)) {
			body.put("wrongType", wrongType);
		}
		put(body, "isEmphasis", info.isEmphasis() + "");
		put(body, "isQuestion", info.isQuestion() + "");
		put(body, "relativeQuestionId", info.getRelativedQuestionId());
		put(body, "reviewNode", info.getReviewNode());
		put(body, "reviewCount", info.getReviewCount() + "");
		put(body, "createTime", info.getCreateTime() + "");
		put(body, "lastReviewTime", info.getLastReviewTime() + "");
		put(body, "nextReviewTime", info.getNextReviewTime() + "");
		if (!TextUtils.isEmpty(info.getPhotoPath())) {
			body.put("photoFile", new File(info.getPhotoPath()));
		}
		return body;
	}

	/** Null values are left out: a multipart body cannot carry them. */
	private static void put(Map<String, Object> body, String key, String value) {
		if (value != null) {
			body.put(key, value);
		}
	}
}
