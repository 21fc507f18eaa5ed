/*
 * main runs the single launch test through JUnitCore so that Robolectric can build an Android
 * environment. It prints the trace of each failure and exits with 0 on success, 1 otherwise. The
 * test resolves the launcher activity for the app's own package, runs it through setup, and prints
 * the content tree depth first.
 */
package cn.syvevik.touchshow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * Starts the app under Robolectric as a device would: the stubs/ server, then the manifest's
 * launcher activity, and prints what its screen shows, one line per visible view.
 * Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		// Calling launch directly would skip the runner, and with it the Android environment.
		Result result = JUnitCore.runClasses(Launcher.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		StubServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(context, launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		// setup runs create, start, postCreate, resume and visible, so the printed views are those
		// of a resumed screen.
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		System.out.println(context.getClass().getSimpleName() + " started " + activityClass.getSimpleName());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// An invisible or gone view is skipped together with its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without an id print as a dash; others print as their resource entry name, without
		// package or type.
		String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(id + " " + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
