package com.telvodor.taobaoshow.ui.client50;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.telvodor.taobaoshow.stubs.ShopServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the shop server stand-in around each test and runs the app's own screens against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ShopServer server;

	@Before
	public void startServer() throws Exception {
		// A fresh server per test, so edits to server.data in one test do not leak into the next.
		server = ShopServer.start(ShopServer.PORT);
	}

	@After
	public void stopServer() {
		// Null when start threw.
		if (server != null) {
			server.stop();
		}
	}

	/** Runs the main looper until the condition holds: answers come from the HTTP worker thread. */
	protected static void waitFor(BooleanSupplier condition) {
		// Fails with "timed out" after 10 s.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Runs posted main-looper tasks: queued HTTP requests and UI updates from answers. The
			// sleep gives the worker thread time to run.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() creates, starts and resumes the activity, as a launch would.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity the app started, started the way the system would. */
	protected static Activity followNext() throws ClassNotFoundException {
		Intent intent = nextStarted();
		// The intent must name an explicit component; otherwise getComponent() is null.
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	protected static Intent nextStarted() {
		// Consumes the entry: each call returns the next started intent, or null when none is
		// left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The activities that pause from now on, as the application's lifecycle callbacks see them. */
	protected static List<Activity> pausedActivities() {
		List<Activity> paused = new ArrayList<>();
		// The callbacks are never unregistered, so the list keeps growing for the rest of the
		// test.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityPaused(Activity a) { paused.add(a); }
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		return paused;
	}

	/** The address the screen's WebView loaded last. */
	protected static String loadedUrl(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/** Whether the page's script goes on after an alert: the screen's WebView client answers it. */
	protected static boolean alertAnswered(Activity a) {
		WebView web = a.findViewById(R.id.webview);
		boolean[] answered = new boolean[1];
		// answered is set only if the client calls confirm or cancel on the result.
		shadowOf(web).getWebChromeClient().onJsAlert(web, "https://m.taobao.com/", "ok", new JsResult(r -> answered[0] = true));
		return answered[0];
	}
}
