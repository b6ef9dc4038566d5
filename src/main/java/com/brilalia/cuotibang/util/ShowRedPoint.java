/*
 * Keeps one shared set of red-dot badges for several screens and shows or hides them from four
 * static flags. Each setX method wraps the given view in a new BadgeView with the red_point
 * drawable and a fixed margin, replacing any earlier badge in that slot. updataRedPoint reads
 * is_reviewToday, is_ask, is_setting and is_homeMessage and toggles each badge that has been
 * attached, skipping slots that are still null. Callers set a flag and then call updataRedPoint to
 * apply it.
 */
package com.brilalia.cuotibang.util;

import android.content.Context;
import android.view.View;

import com.brilalia.cuotibang.R;
import com.brilalia.cuotibang.view.BadgeView;

public class ShowRedPoint {
	private BadgeView reviewToday;
	private BadgeView setting;
	private BadgeView mian_ib_back;
	BadgeView homeMessage;
	private BadgeView homeReviewToday,homeAsk,homeSetting;

	private static ShowRedPoint showRedPoint;
	Context cxt;
	public ShowRedPoint(Context cxt){
		this.cxt=cxt;

	}
	/**
	 * Lazily created singleton: the context of the first caller is used for every later badge, and
	 * later contexts are ignored.
	 */
	public static ShowRedPoint getPoint(Context cxt){
		if (showRedPoint==null) {
			showRedPoint=new ShowRedPoint(cxt);
		}

		return showRedPoint;
		
	}
	public void setReviewToday(View view){
		reviewToday=new BadgeView(cxt, view);
		reviewToday.setBackgroundResource(R.drawable.red_point);
		reviewToday.setTextSize(4);
		reviewToday.setBadgeMargin(DensityUtils.dp2px(cxt, 50), DensityUtils.dp2px(cxt, 9));
	}
	public void setHomeReviewToday(View view){
		homeReviewToday=new BadgeView(cxt, view);
		homeReviewToday.setBackgroundResource(R.drawable.red_point);
		homeReviewToday.setTextSize(4);
		homeReviewToday.setBadgeMargin(DensityUtils.dp2px(cxt, 0), DensityUtils.dp2px(cxt, 0));
		
	}
	
	public void setAsk(View view){
		homeAsk=new BadgeView(cxt, view);
		homeAsk.setBackgroundResource(R.drawable.red_point);
		homeAsk.setTextSize(4);
		homeAsk.setBadgeMargin(DensityUtils.dp2px(cxt, 0), DensityUtils.dp2px(cxt, 0));
		
	}
	
	public void setHomeSetting(View view){
		homeSetting=new BadgeView(cxt, view);
		homeSetting.setBackgroundResource(R.drawable.red_point);
		homeSetting.setTextSize(4);
		homeSetting.setBadgeMargin(DensityUtils.dp2px(cxt, 0), DensityUtils.dp2px(cxt, 8));
		
	}
	public void setSetting(View view){
		setting=new BadgeView(cxt, view);
		setting.setBackgroundResource(R.drawable.red_point);
		setting.setTextSize(4);
		setting.setBadgeMargin(DensityUtils.dp2px(cxt, 80), DensityUtils.dp2px(cxt, 20));
	}
	public void setMianBack(View view){
		mian_ib_back=new BadgeView(cxt, view);
		mian_ib_back.setBackgroundResource(R.drawable.red_point);
		mian_ib_back.setTextSize(4);
		mian_ib_back.setBadgeMargin(DensityUtils.dp2px(cxt, 6), DensityUtils.dp2px(cxt, 8));
	}
	
	public void setHomeMessage(View view){
		
		homeMessage=new BadgeView(cxt, view);
		homeMessage.setBackgroundResource(R.drawable.red_point);
		homeMessage.setTextSize(4);
		homeMessage.setBadgeMargin(DensityUtils.dp2px(cxt, 0), DensityUtils.dp2px(cxt, 0));
	}
	
	/**
	 * The flags are static, so code without an instance, such as Version2, can set them. All start
	 * false, so updataRedPoint hides every badge until one is set.
	 */
	public static  Boolean is_reviewToday=false;
	public static Boolean is_ask=false;
	public static Boolean is_setting=false;
	public static Boolean is_homeMessage=false;
	
	public void updataRedPoint(){
		
		// reviewToday and homeReviewToday share one flag, as setting and homeSetting do, so both
		// views always change together.
		if (is_reviewToday) {
			if (reviewToday!=null) {
				reviewToday.show();
				
			}
			if (homeReviewToday!=null) {
				homeReviewToday.show();	
			}
		}else {
			if (reviewToday!=null) {
				reviewToday.hide();
				
			}
			if (homeReviewToday!=null) {
				homeReviewToday.hide();	
			}
		}
		if (homeAsk!=null) {
			if (is_ask) {
				homeAsk.show();
			}else {
				homeAsk.hide();
			}
		}
		
		if (is_setting) {
			if (setting!=null) {
				setting.show();
			}
			if (homeSetting!=null) {
				homeSetting.show();
			}
		}else {
			if (setting!=null) {
				setting.hide();
			}
			if (homeSetting!=null) {
				homeSetting.hide();
			}
		}
		// The back-button badge sums up all four flags. For example, is_setting alone being true
		// still shows it.
		if (is_reviewToday||is_ask||is_setting||is_homeMessage) {
			if (mian_ib_back!=null) {
				mian_ib_back.show();
			}
		}else {
			if (mian_ib_back!=null) {
				mian_ib_back.hide();
			}
		}
		
		if (homeMessage!=null) {
			if (is_homeMessage) {
				homeMessage.show();
			}else {
				homeMessage.hide();
			}
		}
	}
}
