/*
 * Bound in-process service that passes events to one listener, the main screen. getUserInfoFromNet
 * fetches a user's head image, stores it in user_info, caches the decoded bitmap and reports the
 * change. published only tells the listener to reload. Each new setOnChangeListener call replaces
 * the previous listener.
 */
package com.zenletec.shuoshuo;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;

import org.json.JSONObject;

// 后台服务：用户信息、发表、登录状态，结果告诉主页面
public class ShuoService extends Service {
	public interface OnChangeListener {
		public void onUserInfoChanged(Global.UserInfo info);

		public void onPublished();
	}

	/**
	 * Handing out the service object itself works because clients run in the same process;
	 * ShuoServiceConnection casts the binder back to this class.
	 */
	class LocalBinder extends Binder {
		ShuoService getService() {
			return ShuoService.this;
		}
	}

	IBinder mBinder = new LocalBinder();
	OnChangeListener mListener;
	boolean mLoginChange = false;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	public void setLoginChange(boolean loginChange) {
		mLoginChange = loginChange;
	}

	// 发表成功
	public void published() {
		if (mListener != null)
			mListener.onPublished();
	}

	// 从网络获得用户信息，存到数据库，头像放到内存
	public void getUserInfoFromNet(final String user_id) {
		HashMap<String, String> urlParam = new HashMap<String, String>();
		urlParam.put("user_id", user_id);
		new NetTask(new NetTask.onResultListener() {
			@Override
			public void onResult(String result) {
				try {
					// An answer without "head_img", or one that is not JSON, throws, and the empty
					// catch drops it: nothing is saved and the listener is not told. An empty
					// head_img is still saved.
					Global.UserInfo info = new Global.UserInfo(user_id, new JSONObject(result).getString("head_img"));
					Global.saveUserInfo(info);
					Bitmap bitmap = Util.stringToBitmap(info.head_img);
					// When the head does not decode, no bitmap is cached, but the info is still
					// saved and reported.
					if (bitmap != null)
						Global.setHead(user_id, bitmap);
					if (mListener != null)
						mListener.onUserInfoChanged(info);
				} catch (Exception e) {
				}
			}
		}, "http://api.example/android_get_user_info.php", false, urlParam, null).run();
	}
}
