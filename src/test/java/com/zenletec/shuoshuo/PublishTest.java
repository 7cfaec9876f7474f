package com.zenletec.shuoshuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PublishTest extends ServerTest {
	ContentActivity mMain;

	// the publish screen, opened from the launcher screen's button
	PublishActivity openPublish() throws Exception {
		mMain = startApp();
		mMain.findViewById(R.id.buttonPublish).performClick();
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		PublishActivity activity = Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
		waitFor(() -> activity.mGridAdapter != null);
		return activity;
	}

	static void type(PublishActivity activity, String text) {
		((EditText)activity.findViewById(R.id.editContent)).setText(text);
	}

	static void saveLogin(String user_id, String password) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("user_id", user_id).putString("password", password).putBoolean("auto_login", true).commit();
	}

	@Test
	public void publishesInTheChosenMoodAfterLoggingInByItself() throws Exception {
		PublishActivity activity = openPublish();
		assertFalse(activity.findViewById(R.id.buttonPublish).isEnabled());
		type(activity, "新心情");
		assertTrue(activity.findViewById(R.id.buttonPublish).isEnabled());
		GridView grid = (GridView)activity.findViewById(R.id.gridColor);
		grid.performItemClick(null, 4, 4);
		assertEquals(R.drawable.xinqing_fennu, shadowOf(activity.findViewById(R.id.editContent).getBackground()).getCreatedFromResId());

		saveLogin("xiaoming", "123456");
		activity.findViewById(R.id.buttonPublish).performClick();
		waitFor(() -> activity.isFinishing());
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		assertEquals("xiaoming", Global.getCurrentUserId());
		// the launcher screen's feed loads the new post
		ListView list = listView(mMain);
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("新心情", ((Map<?, ?>)list.getAdapter().getItem(0)).get("content"));
		assertEquals("fennu", ((Map<?, ?>)list.getAdapter().getItem(0)).get("plate"));
	}

	@Test
	public void theLoginScreenLogsInAndThePostGoesOut() throws Exception {
		PublishActivity activity = openPublish();
		type(activity, "登录以后发");
		activity.findViewById(R.id.buttonPublish).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText)login.findViewById(R.id.editUserName)).setText("xiaohong");
		((EditText)login.findViewById(R.id.editPasword)).setText("abcdef");
		login.findViewById(R.id.buttonLogin).performClick();
		waitFor(() -> login.isFinishing());
		assertEquals(1, shadowOf(login).getResultCode());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("auto_login", false));

		shadowOf(activity).receiveResult(intent, 1, null);
		waitFor(() -> activity.isFinishing());
		assertEquals("xiaohong", server.mPosts.get(3).user_id);
	}

	@Test
	public void aWrongPasswordOrALostSessionPublishesNothing() throws Exception {
		PublishActivity activity = openPublish();
		type(activity, "发不出去");
		saveLogin("xiaoming", "wrong");
		activity.findViewById(R.id.buttonPublish).performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", Global.getCurrentUserId());

		// the app thinks it is logged in, the server has no session: answer 1 opens the login screen
		Global.setCurrentUserId("xiaoming");
		activity.findViewById(R.id.buttonPublish).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(3, server.mPosts.size());

		type(activity, "");
		assertFalse(activity.findViewById(R.id.buttonPublish).isEnabled());
	}
}
