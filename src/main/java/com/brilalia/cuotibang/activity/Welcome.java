/*
 * A splash screen that waits for two separate events before leaving: a 2.5-second logo animation,
 * and guest-info creation, which starts when that animation starts. Each event sets its own flag
 * and calls EnterHome, so whichever finishes second does the routing. If the "userinfo"
 * preferences hold no false value under the current package-version key, a five-page guide
 * ViewPager is shown, and its last page's button clears that flag before leaving. Otherwise doback
 * runs at once and picks between home and profile setup. Resume and pause are forwarded to the
 * push and analytics SDKs.
 */
package com.brilalia.cuotibang.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;
import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.util.Common;
import com.brilalia.cuotibang.util.CreatGuestorUtils;
import com.brilalia.cuotibang.util.SpocketHelper;
import com.brilalia.cuotibang.util.DensityUtils;
import com.brilalia.cuotibang.util.T;
import com.brilalia.cuotibang.util.UserInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class Welcome extends InstrumentedActivity {
    /**
     * Set to true in onCreate and never cleared by this class.
     */
    public static boolean started = false;
    /**
     * True unless the guide button has stored false under the current package-version key, so the
     * guide shows once for each version.
     */
    private boolean first;
    Button in;

    private LinearLayout iv_logo;
    RelativeLayout rl_load;
    ImageView riv_load1, riv_load2, riv_load3, riv_load4;
    ImageView riv_loading;
    /**
     * Together with isUserInfoCreatedEnd, this must be true before EnterHome will route anywhere.
     */
    private boolean isAnimEnd = false;
    private boolean isUserInfoCreatedEnd = false;
    private SharedPreferences sp;
    public UserInfo userInfo;
    private ViewPager viewpage;
    private ArrayList<View> viewlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        started = true;

        // The same preferences file the guide button writes to, so the "first" read below sees
        // that write on the next launch.
        sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        userInfo = UserInfo.getUserInfo(this);

        iv_logo = (LinearLayout) findViewById(R.id.load_iv);

        // Going from opacity 1.0 to 1.0 leaves the logo unchanged; the animation only acts as a
        // 2500 ms timer whose start and end callbacks drive the flow.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 1.0f);
        // The default of true means a fresh install, or a new version key, shows the guide.
        first = sp.getBoolean(SpocketHelper.getPackageVersion(this), true);
        iv_logo.setBackgroundResource(R.drawable.spalsh_bg);

        alphaAnimation.setDuration(2500);
        iv_logo.setAnimation(alphaAnimation);
        rl_load = (RelativeLayout) findViewById(R.id.rl_load);
        // The guide container stays hidden unless EnterHome decides to show the guide.
        rl_load.setVisibility(View.GONE);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                // Guest-info creation starts together with the timer, so the two run in parallel.
                uploadGuestorInfo();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                isAnimEnd = true;
                EnterHome();
            }
        });

    }

    /**
     * Runs after each of the two events; only the call that finds both flags set routes, and it
     * routes either to the guide or straight out.
     */
    private void EnterHome() {
        if (isAnimEnd && isUserInfoCreatedEnd) {
            if (first) {
                rl_load.setVisibility(View.VISIBLE);
                showloading();
            } else {
                doback();
            }
        }
    }

    private void uploadGuestorInfo() {
        // The flag is set whatever createdOk is, so a failed creation still lets the splash move
        // on.
        new CreatGuestorUtils(this) {
            @Override
            public void creaedInfoOk(boolean createdOk) {
                isUserInfoCreatedEnd = true;
                EnterHome();
            }
        }.createdGuestorInfo();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Hides the logo and fills the pager with five inflated guide pages; the last page holds the
     * enter button.
     */
    private void showloading() {
        riv_load1 = (ImageView) findViewById(R.id.riv_load1);
        riv_load2 = (ImageView) findViewById(R.id.riv_load2);
        riv_load3 = (ImageView) findViewById(R.id.riv_load3);
        riv_load4 = (ImageView) findViewById(R.id.riv_load4);
        riv_loading = (ImageView) findViewById(R.id.riv_loading);

        iv_logo.setVisibility(View.GONE);

        viewpage = (ViewPager) findViewById(R.id.viewpager);
        viewlist = new ArrayList<View>();

        LayoutInflater mli = LayoutInflater.from(this);
        // Inflated without a parent because instantiateItem adds each page to the pager itself.
        final View vi0 = mli.inflate(R.layout.loading0, null);
        View vi1 = mli.inflate(R.layout.loading1, null);
        View vi2 = mli.inflate(R.layout.loading2, null);
        View vi3 = mli.inflate(R.layout.loading3, null);
        View vi4 = mli.inflate(R.layout.loading4, null);
        in = (Button) vi4.findViewById(R.id.btn_welcome_in);
        viewlist.add(vi0);
        viewlist.add(vi1);
        viewlist.add(vi2);
        viewlist.add(vi3);
        viewlist.add(vi4);

        PagerAdapter pageada = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(android.view.View arg0,
                                            Object arg1) {
                // The page objects are the Views themselves, so an identity check is enough.
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return viewlist.size();
            }

            // Removes the same View object that instantiateItem added for this position.
            @Override
            public void destroyItem(View container, int position,
                                    Object object) {
                ((ViewPager) container).removeView(viewlist.get(position));
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return null;
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(viewlist.get(position));

                // The enter button only gets its listener when the last page is instantiated, and
                // re-instantiating just replaces it.
                if (position == viewlist.size() - 1) {
                    in.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Storing false under the version key turns "first" false on later
                            // launches. commit writes synchronously, before doback finishes the
                            // activity.
                            SharedPreferences.Editor edit = sp.edit();
                            edit.putBoolean(SpocketHelper.getPackageVersion(Welcome.this), false);
                            edit.commit();

                            doback();

                        }
                    });
                }
                return viewlist.get(position);
            }
        };
        viewpage.setAdapter(pageada);
        viewpage.setOnPageChangeListener(new mListener());
    }

    /**
     * The last selected page; it starts at 0 to match the pager's first page.
     */
    int forep = 0;

    class mListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            anim(position);
        }

    }

    /**
     * Slides the indicator one 32dp step from the old page's offset, to the right if the index
     * grew and to the left otherwise. For example, going from page 1 to 2 animates from 1×step to
     * 2×step, and fill-after keeps it there. Each call moves exactly one step, however far the
     * selection jumped.
     */
    private void anim(int position) {
        int one = DensityUtils.dp2px(this, 32);
        int fromXDelta;
        int toXDelta;
        if (position > forep) {
            fromXDelta = one * (forep);
            toXDelta = one * (forep) + one;

        } else {
            fromXDelta = one * (forep);
            toXDelta = one * (forep) - one;
        }

        TranslateAnimation animation = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);

        if (animation != null) {
            animation.setFillEnabled(true);
            animation.setFillAfter(true);
            animation.setDuration(300);

            riv_loading.startAnimation(animation); // 开始动画
        }
        // Recorded so the next selection animates from this offset.
        forep = position;
    }

    /**
     * Both branches finish Welcome, so pressing back does not return to the splash.
     */
    private void doback() {
        // A grade that is empty or the literal text "null" sends a logged-in user to profile
        // setup, over the home screen that saving the profile leaves them on.
        if ((Common.empty(userInfo.grade) || "null".equals(userInfo.grade))
                && userInfo.isLogin) {
            Intent intent = new Intent(Welcome.this, SetUserInfoActivity.class);
            startActivities(new Intent[] { new Intent(Welcome.this, HomeActivity.class), intent });
            T.show(Welcome.this, "请完善个人信息", Toast.LENGTH_SHORT);
            finish();
        } else {
            Intent intent = new Intent(Welcome.this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Resume here is paired with the pause calls below for the push service and both analytics
     * SDKs.
     */
    @Override
    public void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
        MobclickAgent.onResume(this);
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
        StatService.onPause(this);
    }

}
