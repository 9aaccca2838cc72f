/*
 * main sets the runner's system properties, runs only the run method through JUnitCore, prints any
 * failure traces and exits with 0 or 1. run starts the stream server, opens the launch activity,
 * and if a screen was asked for, clicks each home row in turn until the started intent matches.
 * open builds an activity, lets queued work finish through settle, then prints the screen through
 * print. print and find walk the view tree depth first.
 */
package com.mivorio.dev627090.app652671;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on the host under Robolectric: the stream server stand-in on the port of
 * stream_server_url, the application, then the manifest's launcher activity, and prints what its
 * screen shows. With a screen's name (class name or title) as
 * argument, or as system property "screen" (exec:java's own exec.args would also reach the build's
 * aapt step), it opens that screen from the home list and prints it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		// These must be set before JUnitCore starts the Robolectric runner, which reads them while
		// it sets up; the test method takes no arguments, so the screen choice travels as a
		// property, with args[0] taking precedence over any property already set.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// The host's part Robolectric leaves out: bindService creates and binds the real service.
		System.setProperty("robolectric.bindRealServices", "true");
		System.setProperty("screen", args.length > 0 ? args[0] : System.getProperty("screen", ""));
		// Only run is executed; a failure gives exit code 1, so a calling script can check the
		// result.
		Result result = new JUnitCore().run(Request.method(Start.class, "run"));
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// The port comes from the app's own server URL string, so requests the app makes reach
		// this server.
		Uri server = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.stream_server_url));
		try {
			new StreamServer(server.getPort(), new File("src/main/assets"), "tone_a.wav").start();
		} catch (BindException e) {
			System.out.println("(port " + server.getPort() + " is taken: the stream server running there is used)");
		}
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity home = open(launch);
		String wanted = System.getProperty("screen");
		// An empty choice prints only the home screen.
		if (wanted.isEmpty()) {
			return;
		}
		AdapterView<?> list = find(home.getWindow().getDecorView(), AdapterView.class);
		for (int i = 0; i < list.getCount(); i++) {
			// Each click starts one activity, and getNextStartedActivity consumes its intent, so
			// every pass looks at row i's intent. Wanted "Audio178129" matches a class ending in
			// ".Audio178129"; otherwise the row's own text must equal it.
			list.performItemClick(null, i, i);
			Intent chosen = shadowOf(home).getNextStartedActivity();
			String name = chosen.getComponent().getClassName();
			if (name.endsWith("." + wanted) || wanted.equals(String.valueOf(list.getItemAtPosition(i)))) {
				open(chosen);
				return;
			}
		}
		throw new IllegalArgumentException("no screen " + wanted + " in the home list");
	}

	private static Activity open(Intent intent) throws Exception {
		// asSubclass throws ClassCastException if the named component is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")");
		print(activity.findViewById(android.R.id.content), "  ");
		return activity;
	}

	/**
	 * Lets two seconds of the app's work happen: each IntentService started meanwhile (the
	 * playlist managers) handles its intent, and what it posts or broadcasts reaches the screen.
	 */
	private static void settle() throws Exception {
		// Twenty rounds of a 100 ms sleep give the two seconds. Each round first drains the queue
		// of started services, starting every IntentService among them; services of other kinds
		// are taken off the queue and skipped. The main looper then runs what was posted or
		// broadcast.
		for (int round = 0; round < 20; round++) {
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Class<?> type = Class.forName(started.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(type)) {
					Robolectric.buildService(type.asSubclass(IntentService.class), started).create().startCommand(0, 1);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	private static void print(View view, String indent) {
		// An invisible or gone view is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without an id, or with a negative one, get an empty label instead of a resource
		// name.
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView) {
			System.out.println(indent + name + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			System.out.println(indent + "[" + view.getContentDescription() + "]");
		} else if (view instanceof AdapterView) {
			// An adapter view prints each row's item text and returns, so its child views are not
			// walked.
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println(indent + "- " + list.getItemAtPosition(i));
			}
			return;
		} else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
			// A RecyclerView prints its row count; its children are then walked with two more
			// spaces of indent.
			System.out.println(indent + name + " (" + ((RecyclerView) view).getAdapter().getItemCount() + " rows)");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + (view instanceof RecyclerView ? "  " : ""));
			}
		}
	}

	private static <T> T find(View view, Class<T> type) {
		// The search is depth first and the view itself is tested before its children, so the
		// first match in that order wins; null means none was found.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
