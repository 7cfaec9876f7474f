/*
 * Drives the feed end to end: loading from the server and from the local table, paging to older
 * posts, pull to refresh with and without a network, love and hate clicks, updating a single row,
 * and opening a post. row reads values straight from the adapter's row maps, where counts and ids
 * are strings and the love/hate marks are Booleans.
 */
package com.zenletec.shuoshuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends ServerTest {
	static Object row(ListView list, int position, String key) {
		return ((Map<?, ?>)list.getAdapter().getItem(position)).get(key);
	}

	// pulls the list down by 400 pixels and lets go
	static void pull(ListView list) {
		// All events are at x 10 and move 400 px down, which becomes 200 px of header travel under
		// RefreshableView's half-distance rule.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 410, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 410, 0));
	}

	static int headerTop(ContentActivity activity) {
		// Reads the header's current top margin: 0 while pinned for refreshing, the negative
		// hidden height when closed.
		return ((LinearLayout.LayoutParams)((RefreshableView)activity.findViewById(R.id.refreshable_view)).mHeader.getLayoutParams()).topMargin;
	}

	@Test
	public void feedFromServerIsSavedWithItsPostersInfo() throws Exception {
		ListView list = listView(startApp());
		// Newest first: the highest chat_id is on top, and ids come back as strings.
		assertEquals("3", row(list, 0, "chat_id"));
		assertEquals("又堵车了", row(list, 0, "content"));
		// Integer.MAX_VALUE asks for the newest page, so this counts the stored rows, up to 50.
		assertEquals(3, Global.loadRecordData("main_record", Integer.MAX_VALUE, 50).size());
		// Heads and user info arrive through separate requests, so the test polls. The second
		// poster's head is empty, so for that user only the user_info row is awaited.
		waitFor(() -> Global.getHead("xiaoming") != null && Global.getUserInfo("xiaohong") != null);
		assertTrue(Global.getUserInfo("xiaoming").head_img.length() > 0);
		assertEquals("", Global.getUserInfo("xiaohong").head_img);
	}

	@Test
	public void savedPostsShowAndTheirCountsAreRefreshed() throws Exception {
		Global.createRecordTable("main_record");
		// A post saved before start should appear from the table and then have its counts
		// refreshed from the server.
		Global.saveRecord("main_record", 1, "xiaoming", "小明", "存着的", "2026-01-01 00:00:00", 0, 0, 0, "pingjing");
		ContentActivity activity = Robolectric.buildActivity(ContentActivity.class).setup().get();
		ListView list = listView(activity);
		// The saved post is the oldest of three, so it sits in row 2. Its love_num turns "2" once
		// the server's counts are applied.
		waitFor(() -> list.getAdapter().getCount() == 3 && "2".equals(row(list, 2, "love_num")));
		assertEquals("存着的", row(list, 2, "content"));
		// belowChatId 2 with count 1 reads exactly the row with chat_id 1.
		assertEquals(2, Global.loadRecordData("main_record", 2, 1).get(0).love_num);
	}

	@Test
	public void scrollingToTheEndLoadsOlderPosts() throws Exception {
		Global.createRecordTable("main_record");
		// 110 stored posts are more than one page holds.
		for (int id = 1001; id <= 1110; ++id)
			Global.saveRecord("main_record", id, "xiaoming", "小明", "第" + id + "条", "2026-01-01 00:00:00", 0, 0, 0, "pingjing");
		ListView list = listView(startApp());
		// The first screen holds 100 rows.
		assertEquals(100, list.getAdapter().getCount());
		// Selecting the last row reaches the end of the list, which loads the remaining 10.
		list.setSelection(99);
		waitFor(() -> list.getAdapter().getCount() == 110);
		// The oldest id, 1001, ends up last.
		assertEquals("1001", row(list, 109, "chat_id"));
	}

	@Test
	public void pullingDownFetchesNewPosts() throws Exception {
		ContentActivity activity = startApp();
		int hidden = headerTop(activity);
		server.addPost("xiaohong", "刚发的", "gaoxing", System.currentTimeMillis());
		pull(listView(activity));
		// Right after the release, the header stays pinned at 0 while the request runs.
		assertEquals(0, headerTop(activity));
		waitFor(() -> listView(activity).getAdapter().getCount() == 4);
		assertEquals("刚发的", row(listView(activity), 0, "content"));
		// Once the answer is in, finishRefreshing returns the header to its hidden margin.
		assertEquals(hidden, headerTop(activity));
	}

	@Test
	public void pullingDownWithoutNetworkSaysSoAndCloses() throws Exception {
		ContentActivity activity = startApp();
		int hidden = headerTop(activity);
		// With no active network, Global.checkWeb reports offline.
		shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pull(listView(activity));
		assertEquals("当前网络不可用", ShadowToast.getTextOfLatestToast());
		// Without a network, the header closes instead of staying pinned.
		assertEquals(hidden, headerTop(activity));
	}

	@Test
	public void loveAndHateRaiseTheCountAndMarkTheRow() throws Exception {
		ListView list = listView(startApp());
		// getView also wires the click listener and gives both icons the row tag 0.
		View item = list.getAdapter().getView(0, null, list);
		item.findViewById(R.id.imageLove).performClick();
		waitFor(() -> "1".equals(row(list, 0, "love_num")));
		item.findViewById(R.id.imageHate).performClick();
		waitFor(() -> "4".equals(row(list, 0, "hate_num")));
		assertEquals(true, row(list, 0, "is_loved"));
		assertEquals(true, row(list, 0, "is_hated"));
		// Marks are stored in preferences under the top post's chat_id, 3.
		assertTrue(Global.chatIdIsLoved(3) && Global.chatIdIsHated(3));
		// belowChatId 4 with count 1 reads post 3 back from the table.
		assertEquals(4, Global.loadRecordData("main_record", 4, 1).get(0).hate_num);
		// A freshly bound view shows the filled heart for a loved row.
		assertEquals(R.drawable.heart_2, shadowOf(((android.widget.ImageView)list.getAdapter().getView(0, null, list).findViewById(R.id.imageLove)).getDrawable()).getCreatedFromResId());

		// any other answer shows its message: here the server is gone
		server.stop();
		// With the server stopped, a click shows the error toast and the row keeps its count.
		item.findViewById(R.id.imageLove).performClick();
		waitFor(() -> "网络发生错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", row(list, 0, "love_num"));
	}

	@Test
	public void aLoveAnsweredAfterNewPostsCameInCountsForTheClickedPost() throws Exception {
		ContentActivity activity = startApp();
		ListView list = listView(activity);
		// At click time, position 0 holds post 3.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imageLove).performClick();
		// a refresh's answer arrives first and puts post 4 on top
		activity.mList.new loadNetRecordListener().onResult("<items><item><chat_id>4</chat_id><user_id>xiaohong</user_id><nickname>小红</nickname>"
				+ "<chat_time>2026-12-16 00:00:00</chat_time><content>新的</content><love_num>5</love_num><hate_num>0</hate_num>"
				+ "<reply_count>0</reply_count><plate>gaoxing</plate></item></items>");
		// Either row may carry the mark while the test waits. The assertions then require it on
		// post 3, which the new post has pushed to row 1.
		waitFor(() -> Boolean.TRUE.equals(row(list, 1, "is_loved")) || Boolean.TRUE.equals(row(list, 0, "is_loved")));
		assertEquals("3", row(list, 1, "chat_id"));
		assertEquals("1", row(list, 1, "love_num"));
		assertEquals("5", row(list, 0, "love_num"));
		// belowChatId 4 with count 1 reads post 3's stored love count.
		assertEquals(1, Global.loadRecordData("main_record", 4, 1).get(0).love_num);
	}

	@Test
	public void onRecordInfoChangedUpdatesThatRowOnly() throws Exception {
		ContentActivity activity = startApp();
		// The mark is set first, so onRecordInfoChanged can carry it into the row.
		Global.setChatIdLoved(2);
		activity.mList.onRecordInfoChanged("2", 7, 8, 9);
		ListView list = listView(activity);
		assertEquals("7", row(list, 1, "love_num"));
		assertEquals("9", row(list, 1, "reply_count"));
		assertEquals(true, row(list, 1, "is_loved"));
		// Row 0, post 3, stays unchanged.
		assertEquals("0", row(list, 0, "love_num"));
	}

	@Test
	public void tappingARowOpensItsPost() throws Exception {
		ContentActivity activity = startApp();
		ListView list = listView(activity);
		// In newest-first order, position 1 is post 2.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReplyActivity.class.getName(), intent.getComponent().getClassName());
		ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class, intent).setup().get();
		assertTrue(((TextView)reply.findViewById(R.id.textTitle)).getText().toString().contains("2"));
	}
}
