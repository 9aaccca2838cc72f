/*
 * Fixes the order every screen starts in and how Up works. Subclasses answer abstract questions:
 * their content, their parent class names, whether the parent is reachable and whether the tool
 * bar shows. onCreate sets the content first, then either shows the Up arrow, as isParentReachable
 * decides, or hides the action bar. onOptionsItemSelected asks isParentReachable again before
 * starting the first parent class and finishing this screen. ParentChecker is the shared test that
 * screens use to answer isParentReachable.
 */
package com.mivorio.dev627090.app652671;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content, then the action bar with its title and, where
 * the parent screen can be reached, the Up arrow that goes back to it.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Sets the screen's layout; called from onCreate before the action bar is set up. */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens Up leads to; the first one is the parent. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Colours picked for the tool bar (background, text); -1 for either keeps the theme's. */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Content comes first because subclasses create views here that their own onCreate uses
		// once super returns.
		setContentView();
		ActionBar bar = getSupportActionBar();
		// The bar is null when the theme provides none; then Up is neither shown nor hidden.
		if (bar != null) {
			if (isToolbarEnabled()) {
				bar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				bar.hide();
			}
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once it has inflated its own items. The flag asks for
	 * the base's common items; there are none in this app, so the menu is the screen's.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Only the first entry is used. Where isParentReachable goes through ParentChecker,
			// that entry has already been found declared and different from this class.
			Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// If the parent already sits in the task, the screens above it are cleared instead of
			// a second parent being stacked on top.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(up);
			// This screen ends in either case, so Back from the parent doesn't return to it.
			finish();
			return true;
		}
		// Other items, and Home while no parent is reachable, go to the base handler.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether Up can go anywhere: the screen's parent is another screen declared in the
	 * manifest. Up is drawn the one way this app has (the style the screens name, "material"):
	 * the action bar's arrow.
	 */
	public static class ParentChecker {
		/**
		 * Returns false when the activity is not a MivorioActivity, when it has no parent entries,
		 * when its first entry is its own class, or when the package manager doesn't know that
		 * class. For example, screen x.Home with parents {"x.Home"} gives false.
		 */
		public boolean isReachable(Activity activity, String style) {
			if (!(activity instanceof MivorioActivity)) {
				return false;
			}
			String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
			if (parents == null || parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
				return false;
			}
			try {
				// The result is not kept; the call only tests whether it throws
				// NameNotFoundException.
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}
}
