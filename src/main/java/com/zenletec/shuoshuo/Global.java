/*
 * Process-wide static state shared by every screen: the SQLite database with user_info and
 * per-list record tables, a preferences file holding the saved cookie and love/hate marks, an
 * in-memory cookie jar and head cache, and the mood table. init must run before anything touches
 * mDb or mPreferences. Records go from the server into a table through saveRecord and come back
 * out in pages through loadRecordData, newest chat_id first.
 */
package com.zenletec.shuoshuo;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

// 全局数据：数据库、Cookie、用户、心情颜色
public class Global {
	/**
	 * One row of a record table, with the same columns that createRecordTable declares.
	 */
	public static class MainRecord {
		public int chat_id;
		public String user_id;
		public String nickname;
		public String chat_time;
		public String content;
		public int love_num;
		public int hate_num;
		public int reply_count;
		public String plate;
	}

	public static class UserInfo {
		UserInfo(String user_id, String head_img) {
			this.user_id = user_id;
			this.head_img = head_img;
		}
		public String user_id;
		// Base64的头像，可以为空
		public String head_img;
	}

	/**
	 * Both fields default to empty, so callers can compare them or check their length even when
	 * parsing failed.
	 */
	public static class ServerMsg {
		public String code = "";
		public String msg = "";
	}

	public static class ColorPair {
		ColorPair(int bk_color, int text_color) {
			this.bk_color = bk_color;
			this.text_color = text_color;
		}
		public int bk_color;
		public int text_color;
	}

	// 服务器的时间格式
	static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// 心情（plate），与其底色
	static final String[] PLATES = {"pingjing", "gaoxing", "youshang", "jimo", "fennu", "fanzao", "haipa", "yuwang", "yuhuo"};
	/**
	 * Kept in step with PLATES: PLATE_BK[i] is the background of PLATES[i], so both arrays need
	 * the same length and order.
	 */
	static final int[] PLATE_BK = {R.drawable.xinqing_pingjing, R.drawable.xinqing_gaoxing, R.drawable.xinqing_youshang,
			R.drawable.xinqing_jimo, R.drawable.xinqing_fennu, R.drawable.xinqing_fanzao, R.drawable.xinqing_haipa,
			R.drawable.xinqing_yuwang, R.drawable.xinqing_yuhuo};

	static SQLiteDatabase mDb;
	static SharedPreferences mPreferences;
	static String mCurrentUserId = "";
	/**
	 * LinkedHashMap keeps first-insertion order, so the Cookie header lists names in the order
	 * first seen. A later value for the same name replaces the old one in place.
	 */
	static Map<String, String> mCookies = new LinkedHashMap<String, String>();
	static Map<String, Bitmap> mHeads = new HashMap<String, Bitmap>();

	// 程序启动时调用
	static void init(Context context) {
		mDb = context.openOrCreateDatabase("shuoshuo.db", Context.MODE_PRIVATE, null);
		mDb.execSQL("CREATE TABLE IF NOT EXISTS user_info (user_id TEXT PRIMARY KEY, head_img TEXT)");
		mPreferences = context.getSharedPreferences("global", Context.MODE_PRIVATE);
		mCurrentUserId = "";
		// init also works as a reset: it forgets the current user and the head cache, but reloads
		// cookies from preferences, which is how a session outlives a restart.
		mHeads.clear();
		mCookies.clear();
		// The saved string is GetCookieString's "; "-joined output. With nothing saved, the split
		// yields one empty piece, which ProcessCookieString ignores because it has no "=".
		for (String cookie : mPreferences.getString("cookie", "").split("; ")) {
			ProcessCookieString(cookie);
		}
	}

	public static void createRecordTable(String table) {
		// The table name is joined into the SQL text, so it must be a plain identifier such as
		// "main_record".
		mDb.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (chat_id INTEGER PRIMARY KEY, user_id TEXT, nickname TEXT, "
				+ "content TEXT, chat_time TEXT, love_num INTEGER, hate_num INTEGER, reply_count INTEGER, plate TEXT)");
	}

	// chat_id小于belowChatId的最新count条
	public static ArrayList<MainRecord> loadRecordData(String table, int belowChatId, int count) {
		ArrayList<MainRecord> list = new ArrayList<MainRecord>();
		// Keyset paging: belowChatId Integer.MAX_VALUE gives the newest page, and the smallest
		// chat_id already shown gives the next older page. Example: rows 1 to 10, belowChatId 6,
		// count 3 returns 5, 4, 3.
		Cursor c = mDb.query(table, null, "chat_id < ?", new String[] {Integer.toString(belowChatId)}, null, null, "chat_id DESC", Integer.toString(count));
		while (c.moveToNext()) {
			MainRecord r = new MainRecord();
			r.chat_id = c.getInt(c.getColumnIndex("chat_id"));
			r.user_id = c.getString(c.getColumnIndex("user_id"));
			r.nickname = c.getString(c.getColumnIndex("nickname"));
			r.content = c.getString(c.getColumnIndex("content"));
			r.chat_time = c.getString(c.getColumnIndex("chat_time"));
			r.love_num = c.getInt(c.getColumnIndex("love_num"));
			r.hate_num = c.getInt(c.getColumnIndex("hate_num"));
			r.reply_count = c.getInt(c.getColumnIndex("reply_count"));
			r.plate = c.getString(c.getColumnIndex("plate"));
			list.add(r);
		}
		c.close();
		return list;
	}

	public static void saveRecord(String table, int chat_id, String user_id, String nickname, String content, String chat_time, int love_num, int hate_num, int reply_count, String plate) {
		ContentValues cv = new ContentValues();
		cv.put("chat_id", chat_id);
		cv.put("user_id", user_id);
		cv.put("nickname", nickname);
		cv.put("content", content);
		cv.put("chat_time", chat_time);
		cv.put("love_num", love_num);
		cv.put("hate_num", hate_num);
		cv.put("reply_count", reply_count);
		cv.put("plate", plate);
		// REPLACE on the chat_id primary key makes saving the same post again overwrite the old
		// row instead of failing.
		mDb.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void updateRecordInfo(String table, int chat_id, int love_num, int hate_num, int reply_count) {
		ContentValues cv = new ContentValues();
		cv.put("love_num", love_num);
		cv.put("hate_num", hate_num);
		cv.put("reply_count", reply_count);
		// Only the three counters change. If no row has this chat_id, nothing is updated.
		mDb.update(table, cv, "chat_id = ?", new String[] {Integer.toString(chat_id)});
	}

	// 赞过和踩过的说说
	public static boolean chatIdIsLoved(int chat_id) {
		// Marks live in preferences under "loved_" or "hated_" plus the id, not in a record table,
		// so replacing a record keeps them. Nothing here ever clears them.
		return mPreferences.getBoolean("loved_" + chat_id, false);
	}

	public static boolean chatIdIsHated(int chat_id) {
		return mPreferences.getBoolean("hated_" + chat_id, false);
	}

	public static void setChatIdLoved(int chat_id) {
		mPreferences.edit().putBoolean("loved_" + chat_id, true).apply();
	}

	public static void setChatIdHated(int chat_id) {
		mPreferences.edit().putBoolean("hated_" + chat_id, true).apply();
	}

	// 内存里的头像
	public static Bitmap getHead(String user_id) {
		// Returns null for a user whose head was never decoded. The cache is memory only and init
		// empties it.
		return mHeads.get(user_id);
	}

	public static void setHead(String user_id, Bitmap bitmap) {
		mHeads.put(user_id, bitmap);
	}

	// 数据库里的用户信息
	public static UserInfo getUserInfo(String user_id) {
		Cursor c = mDb.rawQuery("SELECT head_img FROM user_info WHERE user_id = ?", new String[] {user_id});
		// null means the user was never saved. A saved user may still have an empty head_img.
		UserInfo info = c.moveToFirst() ? new UserInfo(user_id, c.getString(0)) : null;
		c.close();
		return info;
	}

	public static void saveUserInfo(UserInfo info) {
		mDb.execSQL("INSERT OR REPLACE INTO user_info (user_id, head_img) VALUES (?, ?)", new Object[] {info.user_id, info.head_img});
	}

	public static boolean checkWeb(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		return info != null && info.isConnected();
	}

	// 服务器返回的json：code和msg，其他内容（如xml）返回空的
	public static ServerMsg analyzeReturnCode(String result) {
		ServerMsg sm = new ServerMsg();
		try {
			// Non-JSON input such as an XML list makes the constructor throw, and the empty catch
			// leaves code and msg as "". optString also gives "" for a missing key.
			JSONObject jo = new JSONObject(result);
			sm.code = jo.optString("code");
			sm.msg = jo.optString("msg");
		} catch (Exception e) {
		}
		return sm;
	}

	// 把服务器的时间变成“几分钟前”
	public static String absTimeToRelTime(String time) {
		try {
			// Whole minutes, truncated. Example: 185 minutes gives 185 / 60 = 3 hours; 2881
			// minutes gives 2881 / 1440 = 2 days. A future time gives negative minutes, which
			// falls under the first case.
			long minutes = (new Date().getTime() - new SimpleDateFormat(TIME_FORMAT, Locale.CHINA).parse(time).getTime()) / 60000;
			if (minutes < 1)
				return "刚刚";
			if (minutes < 60)
				return minutes + "分钟前";
			if (minutes < 24 * 60)
				return minutes / 60 + "小时前";
			return minutes / (24 * 60) + "天前";
		} catch (Exception e) {
			// Text that does not parse as the server format is returned unchanged.
			return time;
		}
	}

	// Cookie
	public static synchronized String GetCookieString() {
		// Builds "a=1; b=2" in map order; an empty jar gives "". It is synchronized with
		// ProcessCookieString, so the header is never built while the map is changing.
		String cookie = "";
		for (Map.Entry<String, String> entry : mCookies.entrySet()) {
			if (cookie.length() > 0)
				cookie += "; ";
			cookie += entry.getKey() + "=" + entry.getValue();
		}
		return cookie;
	}

	// 保存Set-Cookie中的name=value，不要其后的属性
	public static synchronized void ProcessCookieString(String setCookie) {
		// Only the text before the first ";" is kept, so "sid=1; path=/" stores sid as 1. Only the
		// first "=" splits, so a value may itself contain "=".
		String pair = setCookie.split(";")[0].trim();
		int eq = pair.indexOf('=');
		// eq > 0 skips empty pieces and pairs with no name, such as "=x".
		if (eq > 0) {
			mCookies.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
	}

	public static void saveCookie() {
		// Stores the jar in the format that init splits again.
		mPreferences.edit().putString("cookie", GetCookieString()).apply();
	}

	public static String getCurrentUserId() {
		return mCurrentUserId;
	}

	public static void setCurrentUserId(String user_id) {
		mCurrentUserId = user_id;
	}

	public static ColorPair getColor(String plate) {
		// indexOf returns -1 for an unknown or null plate, and max with 0 turns that into the
		// first mood. Text colour is the same for every mood.
		int i = Math.max(0, Arrays.asList(PLATES).indexOf(plate));
		return new ColorPair(PLATE_BK[i], R.color.main_text);
	}
}
