// Stand-in for the QQ sign-in SDK's listener: the QQ service is not rebuilt here.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
