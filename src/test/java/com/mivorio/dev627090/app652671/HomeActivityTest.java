/*
 * Checks the launcher. The package manager's launch intent must name HomeActivity, and its list
 * must hold one row for every declared activity but one. Selecting the home menu item on a screen
 * must start HomeActivity and finish that screen.
 */
package com.mivorio.dev627090.app652671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher; AudioScreensTest opens each screen from its list. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Test
	public void launcherListsEveryDeclaredScreen() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		String app = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = pm.getLaunchIntentForPackage(app);
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

		// The list is taken as the first child of the content frame, so a layout that wraps it in
		// another view breaks this cast.
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		int declared = pm.getPackageInfo(app, PackageManager.GET_ACTIVITIES).activities.length;
		// Rows are one fewer than the activities in the manifest: five declared activities give
		// four rows.
		assertEquals(declared - 1, list.getAdapter().getCount());
	}

	@Test
	public void upOnAScreenGoesBackToHome() {
		Audio178129 screen = Robolectric.buildActivity(Audio178129.class).create().get();
		// android.R.id.home is the action bar's up item; getNextStartedActivity returns, and
		// consumes, the intent it started.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
