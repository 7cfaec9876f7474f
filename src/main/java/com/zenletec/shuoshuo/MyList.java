/*
 * Shows a pull-to-refresh list of posts, filled first from a local record table and then from the
 * network, and keeps both in step. The constructor wires the views and adapter, then calls
 * loadDbRecord before loadNetRecord so that mMaxChatId already reflects cached rows when the
 * network request is built. mData is the single row store shared by the adapter, the network
 * callbacks, the scroll listener and the love/hate buttons. Each row is a map of display strings
 * plus the raw time and the loved/hated flags. Changes to mData become visible only through
 * mAdapter.notifyDataSetChanged.
 */
package com.zenletec.shuoshuo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyList {
	MyList(Activity activity, View parentView, String url, HashMap<String, String> getParam, String recordTableName, ShuoServiceConnection serviceConnection) {
		mServiceConnection = serviceConnection;
		mUrl = url;
		mRecordTableName = recordTableName;
		mActivity = activity;
		mGetParam = getParam;
		// The table must exist before loadDbRecord reads from it and before network results are
		// saved into it.
		Global.createRecordTable(recordTableName);

		mRefreshableView = (RefreshableView)parentView.findViewById(R.id.refreshable_view);
		mListView = (ListView)parentView.findViewById(R.id.list_view);
		// Each listener is a field initializer, so all of them are already set when the
		// constructor body runs.
		mRefreshableView.setOnRefreshListener(mPullToRefreshListener, mRecordTableName);
		
		// Adapter
		mAdapter = new ContentListViewAdapter(
				mListView.getContext(),
				mData, R.layout.content_item,
				new String[] {"nickname", "chat_time", "content", "chat_id", "user_id", "love_num", "hate_num", "reply_count"},
				new int[] {R.id.textAutor, R.id.textTime, R.id.textContent, R.id.textChatId, R.id.textUserId, R.id.textLoveNum, R.id.textHateNum, R.id.textReplyCount}
				);
		// The adapter reports love/hate button presses by row position, and
		// ListButtonClickedListener maps that position back into mData.
		mAdapter.setOnHeartClickedListener(new ListButtonClickedListener());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new ItemClickListener());
		mListView.setOnScrollListener(mOnScrollListener);
		
		// Order matters: the database pass sets mMaxChatId and mMinChatId, and the network request
		// then sends mMaxChatId as last_chat_id.
		loadDbRecord();
		loadNetRecord();
	}
	
	// List数据
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	ContentListViewAdapter mAdapter = null;
	
	// 上次刷新以后，最大的chat_id
	int mMaxChatId = 0;
	/**
	 * Starts at Integer.MAX_VALUE, so the first database load passes that value as the bound; each
	 * later load passes the smallest chat_id seen so far.
	 */
	int mMinChatId = Integer.MAX_VALUE;

	// 数据库是否还有更多内容
	boolean mDbHasMore = true;
	
	/**
	 * Appends up to 50 stored records to the end of mData, widens the chat_id range, warms the
	 * head image cache, then asks the server for fresh counts on exactly the ids just loaded.
	 */
	private void loadDbRecord() {
		// 先把数据库里面的数据加载出来
		ArrayList<Global.MainRecord> recordList = Global.loadRecordData(mRecordTableName, mMinChatId, 50);
		for (int i = 0; i < recordList.size(); ++i) {
			Global.MainRecord node = recordList.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			String chat_id = Integer.toString(node.chat_id);
			String user_id = node.user_id;
			String nickname = node.nickname;
			String chat_time = node.chat_time;
			String content = node.content;
			String love_num = Integer.toString(node.love_num);
			String hate_num = Integer.toString(node.hate_num);
			String reply_count = Integer.toString(node.reply_count);
			String plate = node.plate;

			if (node.chat_id > mMaxChatId)
				mMaxChatId = node.chat_id;
			if (node.chat_id < mMinChatId)
				mMinChatId = node.chat_id;

			map.put("chat_id", chat_id);
			map.put("user_id", user_id);
			map.put("nickname", nickname);
			// The shown time is relative, and the absolute time is kept under raw_chat_time so
			// refreshTime can recompute it later.
			map.put("chat_time", Global.absTimeToRelTime(chat_time));
			map.put("raw_chat_time", chat_time);
			map.put("content", content);
			map.put("love_num", love_num);
			map.put("hate_num", hate_num);
			map.put("reply_count", reply_count);
			map.put("is_loved", Global.chatIdIsLoved(Integer.parseInt(chat_id)));
			map.put("is_hated", Global.chatIdIsHated(Integer.parseInt(chat_id)));
			map.put("plate", plate);

			// 看下内存里面有没有头像，没有的话从数据库里面拉
			Bitmap bitmap = Global.getHead(user_id);
			if (bitmap == null) {
				Global.UserInfo userInfo = Global.getUserInfo(user_id);
				if (userInfo != null && userInfo.head_img.length() > 0) {
					bitmap = Util.stringToBitmap(userInfo.head_img);
					if (bitmap != null) {
						Global.setHead(user_id, bitmap);
					}
				}
			}
		
			mData.add(map);
		}
		// Notifies only when something was added, so an empty page causes no redraw.
		if (recordList.size() > 0)
			mAdapter.notifyDataSetChanged();

		// 更新列表中的各种数值
		// 如果数据库中的帖子没有一屏多，则数据库中没有更多了
		if (recordList.size() < 10) {
			mDbHasMore = false;
		} else {
			mDbHasMore = true;
		}
		
		// 如果数据库中有帖子，则需要从网上获得最新的数值
		String ids = "";
		// Builds a comma list, so records 12, 9 and 7 give "12,9,7"; no records gives "", which
		// updateRecordInfoFromNet ignores.
		for (int i = 0; i < recordList.size(); ++i) {
			Global.MainRecord node = recordList.get(i);
			ids += Integer.toString(node.chat_id);
			if (i < recordList.size()-1) {
				ids += ",";
			}
		}
		updateRecordInfoFromNet(ids);
	}
	
	// 用于和UI线程交互
	Handler mHandler = new Handler();

	/**
	 * Requests posts newer than mMaxChatId; the result goes to loadNetRecordListener, which also
	 * ends the refresh animation.
	 */
	public void loadNetRecord() {
		// 请求参数 last_chat_id
		mGetParam.put("last_chat_id", Integer.toString(mMaxChatId));
		// With no network, nothing is sent and no callback runs to finish the refresh.
		if (Global.checkWeb(mRefreshableView.getContext())) {
			NetTask task = new NetTask(new loadNetRecordListener(), mUrl, false, mGetParam, null);
			task.run(mHandler);
		}
	}
	
	// loadNetRecord的回调函数
	class loadNetRecordListener implements NetTask.onResultListener {
		@Override
		public void onResult(String result) {
			// A non-empty server message is shown as a toast, even when the body also carries
			// items.
			Global.ServerMsg sm = Global.analyzeReturnCode(result);
			if (sm.msg.length() > 0) {
				Util.toastMessage(mActivity, sm.msg);
			}
			// 刷新列表
			Document document = null;
			try {
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				// Entity references are not expanded, and any parse failure leaves document null,
				// so the list is left unchanged.
				builderFactory.setExpandEntityReferences(false);
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				InputStream is = new ByteArrayInputStream(result.getBytes());
				document = builder.parse(is);
			} catch (Exception e) {
			}

			if (document != null) {
				NodeList items = document.getElementsByTagName("item");
				// New items are inserted from index 0 upward, so items A, B, C keep that order
				// above the rows already shown.
				int insert_index = 0;
				for (int i = 0; i < items.getLength(); ++i) {
					Node item = items.item(i);
					NodeList childList = item.getChildNodes();
					HashMap<String, Object> map = new HashMap<String, Object>();
					
					String chat_id = "";
					String user_id = "";
					String nickname = "";
					String chat_time = "";
					String content = "";
					String love_num = "0";
					String hate_num = "0";
					String reply_count = "0";
					// Defaults are used for saveRecord when the item lacks that child element; the
					// row map only gets keys that were present.
					String plate = "pingjing";
					for (int j = 0; j < childList.getLength(); ++j){
						Node childNode = childList.item(j);
						if (childNode.getNodeName().equals("chat_id")) {
							chat_id = childNode.getTextContent();
							map.put("chat_id", chat_id);
							if (Integer.parseInt(chat_id) > mMaxChatId)
								mMaxChatId = Integer.parseInt(chat_id);
							if (Integer.parseInt(chat_id) < mMinChatId)
								mMinChatId = Integer.parseInt(chat_id);
						}
						if (childNode.getNodeName().equals("user_id")) {
							user_id = childNode.getTextContent();
							map.put("user_id", user_id);
						}
						if (childNode.getNodeName().equals("nickname")) {
							nickname = childNode.getTextContent();
							map.put("nickname", nickname);
						}
						if (childNode.getNodeName().equals("chat_time")) {
							chat_time = childNode.getTextContent();
							map.put("chat_time", Global.absTimeToRelTime(chat_time));
							map.put("raw_chat_time", chat_time);
						}
						if (childNode.getNodeName().equals("content")) {
							content = childNode.getTextContent();
							map.put("content", content);
						}
						if (childNode.getNodeName().equals("love_num")) {
							love_num = childNode.getTextContent();
							map.put("love_num", love_num);
						}
						if (childNode.getNodeName().equals("hate_num")) {
							hate_num = childNode.getTextContent();
							map.put("hate_num", hate_num);
						}
						if (childNode.getNodeName().equals("reply_count")) {
							reply_count = childNode.getTextContent();
							map.put("reply_count", reply_count);
						}
						if (childNode.getNodeName().equals("plate")) {
							plate = childNode.getTextContent();
							map.put("plate", plate);
						}

					}
					// Every received item is stored in the record table, so it will appear in
					// later database loads.
					Global.saveRecord(mRecordTableName, Integer.parseInt(chat_id), user_id, nickname, content, chat_time, Integer.parseInt(love_num), Integer.parseInt(hate_num), Integer.parseInt(reply_count), plate);
					
					// 更新用户信息
					mServiceConnection.getService().getUserInfoFromNet(user_id);

					// New rows always start as not loved and not hated, without checking the
					// stored flags.
					map.put("is_loved", false);
					map.put("is_hated", false);
					mData.add(insert_index++, map);
				}
				if (items.getLength() > 0)
					mAdapter.notifyDataSetChanged();
			}
			// Runs on every response, including unparseable ones, so the pull-to-refresh header
			// always closes.
			mRefreshableView.finishRefreshing();
		}
	}
	
	// 更新列表的点赞数
	void updateListLoveNum(String chat_id, String love_num, String hate_num, String reply_count) {
		// Changes only the first row with a matching chat_id and does not notify the adapter; the
		// caller does that.
		for (int i = 0; i < mData.size(); ++i) {
			if (mData.get(i).get("chat_id").equals(chat_id)) {
				mData.get(i).put("love_num", love_num);
				mData.get(i).put("hate_num", hate_num);
				mData.get(i).put("reply_count", reply_count);
				break;
			}
		}
	}
	
	Activity mActivity;

	// 更新数据库中说说的相关数值信息
	void updateRecordInfoFromNet(String ids) {
		// Skips the request when offline or when ids is empty.
		if (Global.checkWeb(mRefreshableView.getContext()) && ids.length() > 0) {
			// 请求参数 record_ids
			HashMap<String, String> urlParam = new HashMap<String, String>();
			urlParam.put("record_ids", ids);
			RecordInfoResultListener listener = new RecordInfoResultListener();
			// The callback keeps the requested ids, because it reads the response object by those
			// id keys.
			listener.ids = ids;
			NetTask task = new NetTask(listener, "http://api.example/android_update_record_info.php", false, urlParam, null);
			task.run(mHandler);
		}
	}
	
	// 返回当前页面所有说说的chat_id字符串
	String getCurrentRecordIds() {
		// Joins every current row's chat_id in list order, for example "15,14,9".
		String ids = "";
		for (int i = 0; i < mData.size(); ++i) {
			ids += mData.get(i).get("chat_id");
			if (i < mData.size()-1) {
				ids += ",";
			}
		}
		return ids;
	}
	
	// 从网络获得相关数值信息后的回调函数
	class RecordInfoResultListener implements NetTask.onResultListener {
		// 请求中带上的所有id
		public String ids;
		
		@Override
		public void onResult(String result) {
			Global.ServerMsg sm = Global.analyzeReturnCode(result);
			// Only return code "30" is parsed; any other code leaves the counts untouched and
			// shows nothing.
			if (sm.code.equals("30")) {
				// 解析json
				try {
					// 构建JSONTokener
					JSONTokener jsonParser = new JSONTokener(result);
					// 此时还未读出任何json字符,直接使用nextValue()
					// 来判断字符串结构并解析内容
					JSONObject resultObject = (JSONObject)jsonParser.nextValue();
			        JSONObject recordObject = resultObject.getJSONObject("records");

			        // An id missing from "records" is skipped, so its stored and shown counts stay
			        // as they were.
			        String[] id_array = ids.split(",");
			        for (int i = 0; i < id_array.length; ++i) {
			        	if (recordObject.has(id_array[i])) {
				            JSONObject info_obj = recordObject.getJSONObject(id_array[i]);
				            String love_num = info_obj.getString("love_num");
				            String hate_num = info_obj.getString("hate_num");
				            String reply_count = info_obj.getString("reply_count");
				            // Updates the stored row and the shown row with the same values, so a
				            // later database load agrees with the screen.
				            Global.updateRecordInfo(mRecordTableName, Integer.parseInt(id_array[i]), Integer.parseInt(love_num), Integer.parseInt(hate_num), Integer.parseInt(reply_count));
				            updateListLoveNum(id_array[i], love_num, hate_num, reply_count);
			        	}
			        }
				} catch (Exception e) {
					Log.e("lcp", "json error");
				}
				// Runs even after a JSON error, so rows updated before the failure are still
				// redrawn.
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	// 刷新时间
	void refreshTime() {
		// Recomputes each relative time from raw_chat_time but does not notify the adapter itself.
		for (int i = 0; i < mData.size(); ++i) {
			HashMap<String, Object> map = mData.get(i);
			map.put("chat_time", Global.absTimeToRelTime(map.get("raw_chat_time").toString()));
		}
	}
	
	public void onRecordInfoChanged(String chat_id, int love_num, int hate_num, int reply_count) {
		for (int i = 0; i < mData.size(); ++i) {
			HashMap<String, Object> map = mData.get(i);
			// Compares chat_id as a string; the loved/hated flags are read again from Global so
			// they match what was stored there.
			if (map.get("chat_id").equals(chat_id)) {
				map.put("love_num", Integer.toString(love_num));
				map.put("hate_num", Integer.toString(hate_num));
				map.put("reply_count", Integer.toString(reply_count));
				map.put("is_loved", Global.chatIdIsLoved(Integer.parseInt(chat_id)));
				map.put("is_hated", Global.chatIdIsHated(Integer.parseInt(chat_id)));
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	public void onUserInfoChanged(Global.UserInfo info) {
		// Only redraws, so rows pick up whatever user info has changed since the last draw.
		mAdapter.notifyDataSetChanged();
	}
	
	ShuoServiceConnection mServiceConnection;
	String mUrl;
	String mRecordTableName;
	HashMap<String, String> mGetParam;
	private RefreshableView mRefreshableView;
	private ListView mListView;
	
	// List控件的回调
	/**
	 * 点击列表项【跳转到回复页面】
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// chat_id跳转
			Intent mainIntent = new Intent(mRefreshableView.getContext(), ReplyActivity.class);
			// Takes the id from the row's textChatId view rather than from mData, and passes it as
			// a CharSequence extra.
			mainIntent.putExtra("chat_id", ((TextView)view.findViewById(R.id.textChatId)).getText());
			mRefreshableView.getContext().startActivity(mainIntent);
		}
	}
	
	// 加载更多时回调的函数，用来判断index是否越界，如果越界了，就需要重新拉数据
	AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener(){
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
			
        }
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // True when the last row is visible, which also holds for an empty list (0 + 0 ==
                // 0); the flag is cleared first so more scroll events cannot start a second load.
                if(visibleItemCount + firstVisibleItem == totalItemCount && mDbHasMore){
                     mDbHasMore = false;
                     loadDbRecord();
                }
         }
	};

	////////////////////////////////////////////////////////
	// ListView的点击心的按钮的回调函数，用于实现喜欢和不喜欢
	////////////////////////////////////////////////////////
	class ListButtonClickedListener implements ContentListViewAdapter.onListButtonClickedListener {
		@Override
		public void onListButtonClick(ContentListViewAdapter adapter, int position, View v, boolean isLove) {
			// When offline, no request is made and the row is left unchanged.
			if (!Global.checkWeb(mRefreshableView.getContext())) {
				Util.toastMessage(mActivity, "当前网络不可用");
			} else {
				HashMap<String, Object> map = mData.get(position);
				
				// 准备POST数据
				HashMap<String, String> postParam = new HashMap<String, String>();
				postParam.put("chat_id", map.get("chat_id").toString());
				// The listener stores both position and chat_id, because rows may shift before the
				// reply arrives.
				AddLoveOrHateNumListener listener = new AddLoveOrHateNumListener();
				listener.position = position;
				listener.chat_id = map.get("chat_id").toString();
				// 不同的处理
				if (isLove) {
					(new NetTask(listener, "http://api.example/android_add_record_love_num.php", true, null, postParam)).run();
				} else {
					(new NetTask(listener, "http://api.example/android_add_record_hate_num.php", true, null, postParam)).run();
				}
			}
		}
		
		// 回调类
		class AddLoveOrHateNumListener implements NetTask.onResultListener {
			/**
			 * Only a fallback: if chat_id is no longer in mData, this original position is used.
			 */
			int position;
			String chat_id;
			
			@Override
			public void onResult(String result) {
				// 等待回复时列表顶部可能插入了新说说，按chat_id找回所在行
				for (int i = 0; i < mData.size(); ++i) {
					if (mData.get(i).get("chat_id").equals(chat_id)) {
						position = i;
						break;
					}
				}
				Global.ServerMsg sm = Global.analyzeReturnCode(result);
				// Code "17" adds one to the shown love count, for example "4" becomes "5", marks
				// the post loved, and stores the new counts.
				if (sm.code.equals("17")) {
					HashMap<String, Object> map = mData.get(position);
					int love_num = Integer.parseInt((String) map.get("love_num"));
					int hate_num = Integer.parseInt((String) map.get("hate_num"));
					int reply_count = Integer.parseInt((String) map.get("reply_count"));
					int id = Integer.parseInt(chat_id);
					++love_num;
					map.put("love_num", Integer.toString(love_num));
					Global.setChatIdLoved(id);
					map.put("is_loved", true);
					Global.updateRecordInfo(mRecordTableName, id, love_num, hate_num, reply_count);

					mAdapter.notifyDataSetChanged();
				} else if (sm.code.equals("31")) {
					HashMap<String, Object> map = mData.get(position);
					int love_num = Integer.parseInt((String) map.get("love_num"));
					int hate_num = Integer.parseInt((String) map.get("hate_num"));
					int reply_count = Integer.parseInt((String) map.get("reply_count"));
					int id = Integer.parseInt(chat_id);
					++hate_num;
					map.put("hate_num", Integer.toString(hate_num));
					Global.setChatIdHated(id);
					map.put("is_hated", true);
					Global.updateRecordInfo(mRecordTableName, id, love_num, hate_num, reply_count);

					mAdapter.notifyDataSetChanged();
				} else if (sm.msg.length() > 0) {
					Util.toastMessage(mActivity, sm.msg);
				}
			}
		}
	}
	
	////////////////////////////////////////////////////////
	// 下拉刷新的列表的函数
	////////////////////////////////////////////////////////
	RefreshableView.PullToRefreshListener mPullToRefreshListener = new RefreshableView.PullToRefreshListener() {
		@Override
		public void onRefresh() {
			if (!Global.checkWeb(mRefreshableView.getContext())) {
				Util.toastMessage(mActivity, "当前网络不可用");
				// Must end the refresh here, because no network callback will run to do it.
				mRefreshableView.finishRefreshing();
			} else {
				// 从网络更新数值信息
				String ids = getCurrentRecordIds();
				// Sends the ids of every row currently shown, so counts for older rows are
				// refreshed too, not only for new posts.
				updateRecordInfoFromNet(ids);
				
				// 获取最新的说说
				loadNetRecord();
				
				// 刷新时间
				refreshTime();
			}
		}
	};
}
