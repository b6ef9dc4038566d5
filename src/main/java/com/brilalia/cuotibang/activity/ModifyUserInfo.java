/*
 * Lets a signed-in user change their nickname and grade, and posts the change to the server.
 * onCreate fills the form from the intent's suggested name, or else from userInfo. The grade field
 * opens a popup of seven options that is built on first use, and the chosen option's text is
 * copied into the field. Submit checks the form before sending it. A successful reply is written
 * into userInfo and saved, and the screen closes through myfinish, as the back button and back key
 * also do.
 */
package com.brilalia.cuotibang.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalia.cuotibang.BaseActivity;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.myenum.GradeEnum;
import com.brilalia.cuotibang.util.CHttpUtils;
import com.brilalia.cuotibang.util.DensityUtils;
import com.brilalia.cuotibang.util.KeyBoardUtils;
import com.brilalia.cuotibang.util.NetUtils;
import com.brilalia.cuotibang.util.ScreenUtils;
import com.brilalia.cuotibang.util.T;
import com.brilalia.cuotibang.util.UserInfo;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyUserInfo extends BaseActivity implements View.OnClickListener  {
    private Context context;
    @ViewInject(R.id.tv_title)
    private TextView tv_title;
    @ViewInject(R.id.ib_back)
    private ImageButton ib_back;
    @ViewInject(R.id.userinfo_et_phonenum)
    private TextView userinfo_et_phonenum;
    @ViewInject(R.id.userinfo_et_grade)
    private TextView userinfo_et_grade;
    @ViewInject(R.id.userinfo_et_nickname)
    private EditText userinfo_et_nickname;
    @ViewInject(R.id.userinfo_bt_submit)
    private Button userinfo_bt_submit;
    /**
     * Name suggested by the caller through the intent. It may be null when the extra is absent,
     * which TextUtils.isEmpty treats as empty, and when non-empty it takes precedence over the
     * stored nickname.
     */
    private String qqUserName = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_userinfo);
        // Fills the @ViewInject fields and binds the @OnClick handler. It must run after
        // setContentView so the ids resolve, and before any of those fields is used below.
        ViewUtils.inject(this);
        context = this;
        qqUserName = getIntent().getStringExtra("qqUserName");
        if(!TextUtils.isEmpty(qqUserName)){
            userinfo_et_nickname.setText(qqUserName);
            // Puts the cursor after the suggested name so typing continues it.
            userinfo_et_nickname.setSelection(qqUserName.length());
        }
        initHead();
        int loginType = userInfo.loginType;
        String username = userInfo.username;
        userinfo_et_phonenum.setText(username);
        // For QQ logins the phone field shows a fixed text instead of the stored username.
        if(loginType == UserInfo.TYPE_QQLOGIN){
            userinfo_et_phonenum.setText("无");
        }
        // Without a suggested name, shows the stored nickname with the cursor after it so typing
        // appends to it.
        if(TextUtils.isEmpty(qqUserName)){
            userinfo_et_nickname.setText(userInfo.nickname);
            userinfo_et_nickname.setSelection(userInfo.nickname.length());
        }
        // The stored grade code is shown as its display text, and submit converts that text back,
        // so the two GradeEnum mappings must stay paired.
        userinfo_et_grade.setText(GradeEnum.instanceOf(userInfo.grade).getText());
    }
    private void initHead() {
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText("修改个人信息");
        ib_back.setVisibility(View.VISIBLE);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myfinish();
            }
        });
    }
    /**
     * Bound by ViewUtils.inject. The grade field acts as a button that opens the picker.
     */
    @OnClick({R.id.userinfo_bt_submit, R.id.userinfo_et_grade})
    public void clickMethod(View view) {
        switch (view.getId()) {
            case R.id.userinfo_et_grade:
                // Hides the soft keyboard opened from the nickname field before the picker
                // appears.
                KeyBoardUtils.closeKeybord(userinfo_et_nickname, this);
                if(popupGrade == null){
                    initGrade();
                }
                // A y offset of minus the anchor's height lines the popup's top up with the
                // field's top instead of its bottom: for a field 48 px tall, the popup starts 48
                // px higher than a plain drop-down.
                popupGrade.showAsDropDown(view, 0, -view.getHeight());
                // The background is toggled off here and restored by the popup's dismiss listener,
                // so each show is undone when the popup closes.
                ScreenUtils.toggleScreenBackground(this, false);
                break;

            case R.id.userinfo_bt_submit:
                userinfoSubmit();
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure: empty nickname, then empty grade (which
     * also opens the picker), then nickname length, and only then the network. A valid form with
     * no connection just shows a message.
     */
    private void userinfoSubmit(){
        String grade = userinfo_et_grade.getText().toString();
        final String nickname = userinfo_et_nickname.getText().toString();

        if(TextUtils.isEmpty(nickname)){
            T.show(context, "请输入昵称", Toast.LENGTH_SHORT);
        }else if(TextUtils.isEmpty(grade)){
            T.show(context, "请选择年级", Toast.LENGTH_SHORT);
            if(popupGrade == null){
                initGrade();
            }
            popupGrade.showAsDropDown(userinfo_et_grade, 0, -userinfo_et_grade.getHeight());
            ScreenUtils.toggleScreenBackground(this, false);
        }else if(nickname.length()>=2 && nickname.length()<=12){
            if (NetUtils.isConnected(context)) {
                RequestParams params = new RequestParams();
                params.addBodyParameter("nickname", nickname);
                // The grade is sent as the enum constant's name, looked up from the display text
                // the picker wrote into the field.
                params.addBodyParameter("grade", GradeEnum.instanceOfText(grade).name());
                params.addBodyParameter("userId", userInfo.userId);
                CHttpUtils httpUtils = new CHttpUtils(this) {
                    @Override
                    public void RequestCallBackOk(Boolean isOk, JSONObject jsonObject) {
                        // Only a successful reply changes anything. On failure the form stays as
                        // it is.
                        if (isOk) {
                            try {
                                // Copies the reply's data object into userInfo, then marks the
                                // profile complete and the user logged in before saving with
                                // update and closing.
                                userInfo.Json2DBUser(jsonObject.getJSONObject("data"));
                                userInfo.userInfoComplate = true;
                                userInfo.isLogin = true;
                                userInfo.update();

                                myfinish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                httpUtils.execute(HttpRequest.HttpMethod.POST, getString(R.string.updataRegistInfo), params);
            } else {
                T.show(context, "检测不到网络，请检查网络设置", Toast.LENGTH_SHORT);
            }
        }else{
            T.show(context, "昵称支持2-12位字符", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Null until initGrade first runs and reused afterwards, which is why both callers check it
     * before showing.
     */
    private PopupWindow popupGrade;
    private TextView grade_1;
    private TextView grade_2;
    private TextView grade_3;
    private TextView grade_4;
    private TextView grade_5;
    private TextView grade_6;
    private TextView grade_7;
    /**
     * Each option uses the activity as its click listener, so a selection lands in onClick below.
     */
    private void initGrade(){
        View contentView = View.inflate(context, R.layout.pop_select_grade, null);
        grade_1 = (TextView) contentView.findViewById(R.id.grade_1);
        grade_2 = (TextView) contentView.findViewById(R.id.grade_2);
        grade_3 = (TextView) contentView.findViewById(R.id.grade_3);
        grade_4 = (TextView) contentView.findViewById(R.id.grade_4);
        grade_5 = (TextView) contentView.findViewById(R.id.grade_5);
        grade_6 = (TextView) contentView.findViewById(R.id.grade_6);
        grade_7 = (TextView) contentView.findViewById(R.id.grade_7);
        grade_1.setOnClickListener(this);
        grade_2.setOnClickListener(this);
        grade_3.setOnClickListener(this);
        grade_4.setOnClickListener(this);
        grade_5.setOnClickListener(this);
        grade_6.setOnClickListener(this);
        grade_7.setOnClickListener(this);

        // Width is fixed at 300 dp converted to pixels, and height follows the content.
        popupGrade = new PopupWindow(contentView, DensityUtils.dp2px(this, 300), ViewGroup.LayoutParams.WRAP_CONTENT);
        popupGrade.setFocusable(true);
        // A background drawable, together with focus and outside touch, lets a tap outside the
        // popup or the back key dismiss it.
        popupGrade.setBackgroundDrawable(new BitmapDrawable());
        popupGrade.setOutsideTouchable(true);
        popupGrade.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal, whether by selection or by tapping outside, and undoes
                // the background change made when the popup was shown.
                ScreenUtils.toggleScreenBackground(ModifyUserInfo.this, true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Copies the chosen option's own text into the grade field, so the layout's option texts
        // must be ones GradeEnum.instanceOfText recognizes.
        switch (v.getId()){
            case R.id.grade_1:
                userinfo_et_grade.setText(grade_1.getText().toString());
                popupGrade.dismiss();
                break;
            case R.id.grade_2:
                userinfo_et_grade.setText(grade_2.getText().toString());
                popupGrade.dismiss();
                break;
            case R.id.grade_3:
                userinfo_et_grade.setText(grade_3.getText().toString());
                popupGrade.dismiss();
                break;
            case R.id.grade_4:
                userinfo_et_grade.setText(grade_4.getText().toString());
                popupGrade.dismiss();
                break;
            case R.id.grade_5:
                userinfo_et_grade.setText(grade_5.getText().toString());
                popupGrade.dismiss();
                break;
            case R.id.grade_6:
                userinfo_et_grade.setText(grade_6.getText().toString());
                popupGrade.dismiss();
                break;
            case R.id.grade_7:
                userinfo_et_grade.setText(grade_7.getText().toString());
                popupGrade.dismiss();
                break;
        }
    }
    /**
     * The back key closes through myfinish, like the title bar's back button.
     */
    @Override public void onBackPressed() {
        myfinish();
    }
}
