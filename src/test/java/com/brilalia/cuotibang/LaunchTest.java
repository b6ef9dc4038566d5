/*
 * Checks the first and second launch through the splash screen. On the first run the big-image
 * folder exists, the visitor info is uploaded, and the guide pager appears; its last page leads to
 * a home screen with the drawer layout, title container and review list. A second launch with the
 * same intent skips the guide, starts HomeActivity and finishes the splash.
 */
package com.brilalia.cuotibang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.brilalia.cuotibang.activity.HomeActivity;
import com.brilalia.cuotibang.activity.Welcome;
import com.brilalia.cuotibang.util.UserInfo;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTestCase {

	private Welcome launch() {
		// Names the Welcome component as well as MAIN and LAUNCHER, so each launch gets the same
		// entry intent.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.brilalia.cuotibang", "com.brilalia.cuotibang.activity.Welcome");
		ActivityController<Welcome> controller = Robolectric.buildActivity(Welcome.class, main).setup();
		return controller.get();
	}

	@Test
	public void firstRunShowsGuideThenHomeAndSecondRunGoesStraightHome() throws Exception {
		assertTrue(new File(MyApplication.FILE_PATH_IMAGES_BIG).isDirectory());
		final Welcome welcome = launch();
		final ViewPager guide = (ViewPager) welcome.findViewById(R.id.viewpager);
		// The pager gets its adapter only once the guide is shown, so waiting for it marks the
		// first-run path.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return guide.getAdapter() != null;
			}
		});
		assertTrue(UserInfo.getUserInfo(welcome).isUploadGuestorInfo);
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.rl_load).getVisibility());
		// Jumps to page index 4 without smooth scrolling, and the idle lets that page lay out
		// before its enter button is clicked.
		guide.setCurrentItem(4, false);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		guide.findViewById(R.id.btn_welcome_in).performClick();
		Intent home = shadowOf(welcome).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

		HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(homeActivity.findViewById(R.id.dl));
		assertEquals(View.VISIBLE, homeActivity.findViewById(R.id.title_ll_container).getVisibility());
		assertNotNull((ListView) homeActivity.findViewById(R.id.review_lv));

		// Same intent a second time: no guide now, straight to home.
		Welcome second = launch();
		waitForStarted(second, HomeActivity.class);
		assertTrue(second.isFinishing());
	}
}
