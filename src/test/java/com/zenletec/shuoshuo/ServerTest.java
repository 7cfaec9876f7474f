package com.zenletec.shuoshuo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ShuoServer;

// Each test gets a new server stand-in, reached through the JVM's HTTP proxy; -Dserver.port= uses a running one.
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	ShuoServer server;

	@Before
	public void startServer() throws Exception {
		String port = System.getProperty("server.port");
		if (port == null) {
			server = new ShuoServer(0);
			port = Integer.toString(server.port());
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	// runs the UI thread until the condition holds, as NetTask's answers arrive
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	// the launcher screen, once its feed has come from the server
	ContentActivity startApp() throws InterruptedException {
		final ContentActivity activity = Robolectric.buildActivity(ContentActivity.class).setup().get();
		waitFor(() -> activity.mList != null && activity.mList.mMaxChatId > 0);
		return activity;
	}

	static ListView listView(ContentActivity activity) {
		return (ListView)activity.findViewById(R.id.list_view);
	}
}
