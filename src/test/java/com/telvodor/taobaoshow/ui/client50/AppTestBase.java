package com.telvodor.taobaoshow.ui.client50;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telvodor.taobaoshow.stubs.ShopServer;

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
		server = ShopServer.start(ShopServer.PORT);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Runs the main looper until the condition holds: answers come from the HTTP worker thread. */
	protected static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity the app started, started the way the system would. */
	protected static Activity followNext() throws ClassNotFoundException {
		Intent intent = nextStarted();
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
