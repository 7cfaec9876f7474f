/*
 * Runs NetTask against ServerTest's server. It checks that answers reach the listener on the main
 * looper, that cookies survive Global.init, that every Set-Cookie header of one answer is kept,
 * and what a failed request answers.
 */
package com.zenletec.shuoshuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NetTaskTest extends ServerTest {
	String mResult;
	Looper mLooper;

	String request(String url, Map<String, String> postParam) throws Exception {
		// Cleared so that waitFor sees this request's answer, not the previous one.
		mResult = null;
		new NetTask(new NetTask.onResultListener() {
			@Override
			public void onResult(String result) {
				mLooper = Looper.myLooper();
				mResult = result;
			}
		}, url, true, null, postParam).run();
		waitFor(() -> mResult != null);
		return mResult;
	}

	@Test
	public void theSessionCookieIsSentAndOutlivesARestart() throws Exception {
		Map<String, String> login = new HashMap<String, String>();
		login.put("userid", "xiaoming");
		login.put("password", "123456");
		assertEquals("4", Global.analyzeReturnCode(request("http://shuoshuo.example/android_user_login.php", login)).code);
		// The result callback ran on the main looper, so listeners may touch views.
		assertSame(Looper.getMainLooper(), mLooper);

		// Running init again clears the in-memory jar and reloads it from preferences, as a
		// restart would.
		Global.init(RuntimeEnvironment.getApplication());
		Map<String, String> post = new HashMap<String, String>();
		post.put("content", "重启以后");
		post.put("plate", "jimo");
		assertEquals("9", Global.analyzeReturnCode(request("http://shuoshuo.example/2_0/android_add_content.php", post)).code);
		// The new post is stored under the logged-in user, so the reloaded cookie still identified
		// the session.
		assertEquals("xiaoming", server.mPosts.get(3).user_id);
	}

	@Test
	public void everySetCookieOfAnAnswerIsKept() throws Exception {
		HttpServer twoCookies = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		twoCookies.createContext("/", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "sid=1; path=/");
			ex.getResponseHeaders().add("Set-Cookie", "uid=2; path=/");
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		twoCookies.start();
		// The http.proxyPort property sends the next request to this server's port.
		System.setProperty("http.proxyPort", Integer.toString(twoCookies.getAddress().getPort()));
		request("http://shuoshuo.example/android_user_login.php", null);
		twoCookies.stop(0);
		// Both headers of a single answer are kept, in arrival order.
		assertEquals("sid=1; uid=2", Global.GetCookieString());
	}

	@Test
	public void aFailedRequestAnswersMinusOne() throws Exception {
		server.stop();
		Global.ServerMsg sm = Global.analyzeReturnCode(request("http://api.example/android_get_new_record.php", null));
		// A failed request still calls back, with code "-1" and an error message instead of an
		// empty result.
		assertEquals("-1", sm.code);
		assertEquals("网络发生错误", sm.msg);
	}
}
