/*
 * Main screen. It binds to the app's service by action, and only once the service is connected
 * does it register itself as the change listener and build the MyList feed on the "main_record"
 * table. Later service callbacks are forwarded to that list: a user info change restyles rows and
 * a publish reloads from the network. The publish button opens PublishActivity.
 */
package com.zenletec.shuoshuo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

// 启动页面：说说列表和发表按钮
public class ContentActivity extends Activity implements ShuoService.OnChangeListener {
	ShuoServiceConnection mServiceConn;
	MyList mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		findViewById(R.id.buttonPublish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContentActivity.this, PublishActivity.class));
			}
		});
		mServiceConn = new ShuoServiceConnection(new ShuoServiceConnection.OnConnectListener() {
			@Override
			public void onConnect(ShuoService shuoService) {
				shuoService.setOnChangeListener(ContentActivity.this);
				// MyList receives the connection object, whose getService returns null until
				// onServiceConnected runs, so building it here ensures the service is already
				// there.
				mList = new MyList(ContentActivity.this, getWindow().getDecorView(), "http://api.example/android_get_new_record.php",
						new HashMap<String, String>(), "main_record", mServiceConn);
			}

			@Override
			public void onDisConnect(ShuoService shuoService) {
			}
		});
		Intent intent = new Intent("com.zenletec.shuoshuo.MSG_ACTION");
		// Setting the package makes the intent explicit, which newer Android releases require
		// before bindService accepts it.
		intent.setPackage(getPackageName());
		bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bind in onCreate. With BIND_AUTO_CREATE, the service may stop once no
		// client is bound.
		unbindService(mServiceConn);
		super.onDestroy();
	}

	@Override
	public void onUserInfoChanged(Global.UserInfo info) {
		mList.onUserInfoChanged(info);
	}

	@Override
	public void onPublished() {
		mList.loadNetRecord();
	}
}
