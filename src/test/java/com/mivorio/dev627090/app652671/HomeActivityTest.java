package com.mivorio.dev627090.app652671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private static final String SCREEN = "com.mivorio.dev627090.app652671.Audio178129";

	@Test
	public void launcherListsTheDeclaredScreensAndOpensTheChosenOne() throws Exception {
		// Declared here too, so the test holds before and after the screen joins the manifest; home
		// itself is not listed.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ActivityInfo screen = new ActivityInfo();
		screen.name = SCREEN;
		screen.packageName = RuntimeEnvironment.getApplication().getPackageName();
		screen.labelRes = R.string.Audio178129_activity_title;
		screen.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
		shadowOf(pm).addOrUpdateActivity(screen);

		Intent launch = pm.getLaunchIntentForPackage(screen.packageName);
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		ListAdapter adapter = list.getAdapter();
		int declared = pm.getPackageInfo(screen.packageName, PackageManager.GET_ACTIVITIES).activities.length;
		assertEquals(declared - 1, adapter.getCount());
		int position = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (home.getString(R.string.Audio178129_activity_title).equals(adapter.getItem(i).toString())) {
				position = i;
			}
		}
		assertTrue(position >= 0);

		list.performItemClick(null, position, position);
		assertEquals(new ComponentName(home, SCREEN), shadowOf(home).getNextStartedActivity().getComponent());
	}

	@Test
	public void upOnAScreenGoesBackToHome() {
		UpScreen screen = Robolectric.buildActivity(UpScreen.class).setup().get();
		assertTrue(screen.isParentReachable());

		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** The smallest screen: parent and checker as the audio screens have them. */
	public static class UpScreen extends MivorioActivity {
		private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
		@Override protected void setContentView() { setContentView(new android.view.View(this)); }
		@Override protected String getActivityTypeForAnalytics() { return "Audio"; }
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
		@Override protected boolean isDetailActivity() { return false; }
		@Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
		@Override protected boolean isToolbarEnabled() { return true; }
		@Override protected void onToolbarSwatchReady(int background, int text) { }
	}
}
