/*
 * Builds the launcher list from the package's own manifest. The base onCreate first calls
 * setContentView, which creates listView, so the list exists by the time this onCreate continues.
 * declaredScreens then returns every declared activity except this class, sorted by class name.
 * One loop fills two parallel lists: class names go into screenClasses and labels go to the
 * adapter. A tap's position indexes screenClasses to start that screen by explicit class name.
 */
package com.mivorio.dev627090.app652671;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The launcher: lists every other screen the manifest declares, by its label (the screen's
 * title), and opens the one chosen.
 */
public class HomeActivity extends ActionBarListDashboardActivity {
	private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private ListView listView;
	/**
	 * Parallel to the adapter's titles. Both are filled in the same loop, so entry i here belongs
	 * to row i.
	 */
	private final List<String> screenClasses = new ArrayList<String>();

	@Override
	protected void setContentView() {
		listView = new ListView(this);
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		List<CharSequence> titles = new ArrayList<CharSequence>();
		for (ActivityInfo screen : declaredScreens()) {
			screenClasses.add(screen.name);
			// loadLabel resolves the label through the package manager, so the row shows the label
			// the manifest gives that screen.
			titles.add(screen.loadLabel(getPackageManager()));
		}
		listView.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
	}

	/** The manifest's activities other than this one, by class name. */
	private List<ActivityInfo> declaredScreens() {
		List<ActivityInfo> screens = new ArrayList<ActivityInfo>();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			if (info.activities != null) {
				for (ActivityInfo activity : info.activities) {
					// Compares fully qualified names, the form ActivityInfo.name holds. Only this
					// exact class is left out.
					if (!activity.name.equals(getClass().getName())) {
						screens.add(activity);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// our own package is always there
		}
		// Rows are ordered by fully qualified class name, not by the label shown. A screen
		// labelled "Zebra" in class a.B comes before one labelled "Apple" in class a.C.
		Collections.sort(screens, new Comparator<ActivityInfo>() {
			@Override
			public int compare(ActivityInfo a, ActivityInfo b) {
				return a.name.compareTo(b.name);
			}
		});
		return screens;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The click position is the adapter row, which is the same index in screenClasses because
		// both lists were filled together.
		startActivity(new Intent().setClassName(this, screenClasses.get(position)));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Home";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker. It answers false when this screen's first parent entry
		// names this class or names a class the manifest doesn't declare.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}
}
