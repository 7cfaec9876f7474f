/*
 * Lets the user write a post, pick a colour theme for it and send it to the server, logging in
 * first if needed. The activity binds to the app's service and sets up its views in init() only
 * after the connection reports success. Pressing Publish checks the network, then the login state.
 * Without a user id it either logs in automatically with the saved credentials or opens
 * LoginActivity. Publishing resumes from LoginResultListener or onActivityResult, and
 * PublishResultListener closes the activity when the server returns code "9".
 */
package com.zenletec.shuoshuo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import java.util.HashMap;
import java.util.Map;

public class PublishActivity extends Activity {
	ShuoServiceConnection mServiceConn;
	EditText mContentText;
	/**
	 * Theme name sent as the "plate" field. It starts as "pingjing" in init() and is replaced by
	 * the "name" of the grid cell the user taps.
	 */
	String mXinqing;
	
	ColorGridAdapter mGridAdapter;
	
	ShuoServiceConnection.OnConnectListener mConnectListener = new ShuoServiceConnection.OnConnectListener()
	{

		@Override
		public void onConnect(ShuoService shuoService) {
			// All view wiring happens here, so the buttons respond only once the service is
			// connected. The result listeners that call getService() can only be reached after
			// that point.
			init();
		}

		@Override
		public void onDisConnect(ShuoService shuoService) {
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish);
		mServiceConn = new ShuoServiceConnection(mConnectListener);
		Intent intent = new Intent("com.zenletec.shuoshuo.MSG_ACTION");
		// Limits the implicit service intent to this app's own package.
		intent.setPackage(getPackageName());
		bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	
	}
	
	private void init()
	{
		mXinqing = "pingjing";
		mContentText = (EditText)findViewById(R.id.editContent);
		
		Button btn_return = (Button)findViewById(R.id.buttonReturn);
		btn_return.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button buttonPublish = (Button)findViewById(R.id.buttonPublish);
		// Stays disabled until the text watcher below sees non-empty text.
		buttonPublish.setEnabled(false);
		buttonPublish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				if(Global.checkWeb(PublishActivity.this.getApplicationContext()) == false)
				{
					Util.toastMessage(PublishActivity.this, "当前网络不可用");
					return;
				}
				// An empty current user id means nobody is logged in. Auto-login needs the flag
				// plus a non-empty saved id and password. Both branches return here, and the
				// publish is resumed by the login result or by onActivityResult.
				if(Global.getCurrentUserId().length()==0)
				{
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String user_id = sp.getString("user_id", "");
					String password = sp.getString("password", "");
					boolean auto = sp.getBoolean("auto_login", false);
					if(auto && user_id.length() > 0 && password.length() > 0)
					{
						login(user_id, password);
					}
					else
					{
						startLoginActivity();
					}
					return;
				}
				
				publish();
			}
		});
		
		EditText edit = (EditText)findViewById(R.id.editContent);
		edit.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				Button btn = (Button)findViewById(R.id.buttonPublish);
				if(s.toString().length()>0)
				{
					btn.setEnabled(true);
				}
				else
				{
					btn.setEnabled(false);
				}
			}});
		

		GridView gallery = (GridView) findViewById(R.id.gridColor);
		mGridAdapter = new ColorGridAdapter(this);
		 gallery.setAdapter(mGridAdapter);
		 gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Each grid item map supplies a "name", which becomes the theme, and a "color"
					// ColorPair holding the background and text colour resources.
					HashMap<String, Object> map = mGridAdapter.getData().get(position);
					mXinqing = map.get("name").toString();
					Global.ColorPair cp = (Global.ColorPair)map.get("color");
					mContentText.setBackgroundResource(cp.bk_color);
					
					ColorStateList csl = getResources().getColorStateList(cp.text_color);
					if(csl!=null)
					{ 
						mContentText.setTextColor(csl);
						mContentText.setHintTextColor(csl);
					}
				}
			 
		 });
		 // Applies the default theme's colours so the editor matches mXinqing before the user taps
		 // any cell.
		 Global.ColorPair cp = Global.getColor(mXinqing);
		 mContentText.setBackgroundResource(cp.bk_color);
		 ColorStateList csl = getResources().getColorStateList(cp.text_color);
			if(csl!=null)
			{ 
				mContentText.setTextColor(csl);
				mContentText.setHintTextColor(csl);
			}
		 
	}
	
	@Override
	protected void onDestroy() {
		unbindService(mServiceConn);
		super.onDestroy();
	}
	
	private void publish()
	{
		EditText contentText = (EditText)findViewById(R.id.editContent);
		String content = contentText.getText().toString();
		Button btn = (Button)findViewById(R.id.buttonPublish);
		// Disabled so the same text cannot be sent twice while the request is pending; the result
		// listener enables it again.
		btn.setEnabled(false);
		Util.toastMessage(this, this.getResources().getString(R.string.sending));
		Map<String, String> param = new HashMap<String,String>();
		param.put("content", content);
		param.put("plate", mXinqing);
		// POST with no extra URL parameters. run() is called here on the UI thread, so the result
		// also arrives on the UI thread.
		new NetTask(new PublishResultListener(), "http://shuoshuo.example/2_0/android_add_content.php", true, null, param).run();
	}
	
	class PublishResultListener implements NetTask.onResultListener
	{

		@Override
		public void onResult(String result) {
			Button btn = (Button)findViewById(R.id.buttonPublish);
			// Re-enabled according to the current text, not to the previous state.
			btn.setEnabled(mContentText.getEditableText().toString().length() > 0);
			Global.ServerMsg msg = Global.analyzeReturnCode(result);
			// Code "1" means the server requires a login, code "9" means the post was accepted,
			// and any other code just shows the server's message if it has one.
			if(msg.code.equals("1"))
			{
				startLoginActivity();
				return;
			}
			if(msg.code.equals("9"))
			{
				//发表成功
				mServiceConn.getService().published();
				Util.toastMessage(PublishActivity.this, msg.msg);
				finish();
			}
			else if(msg.msg.length()>0)
			{
				Util.toastMessage(PublishActivity.this, msg.msg);
			}
		}
		
	}
	
	private void startLoginActivity()
	{
		Util.toastMessage(this, this.getResources().getString(R.string.please_login));
		Intent intent = new Intent(PublishActivity.this, LoginActivity.class);
		intent.putExtra("for_send", true);
		// Request code 1 is matched in onActivityResult to resume publishing.
		startActivityForResult(intent, 1);
	}
	
	void login(String user_id, String password)
	{
	
		Map<String, String> mapParam = new HashMap<String, String>();
		mapParam.put("userid", user_id);
		mapParam.put("password", password);
		Button btn = (Button)findViewById(R.id.buttonPublish);
		btn.setEnabled(false);
		NetTask task = new NetTask(new LoginResultListener(user_id, password), "http://shuoshuo.example/android_user_login.php", true, null, mapParam);
		task.run();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 from LoginActivity is the only case that continues to publish; cancelling
		// leaves the text in place.
		if(requestCode == 1 && resultCode==1)
		{
			publish();
		}
	}
	
	class LoginResultListener implements NetTask.onResultListener
	{
		LoginResultListener(String user_id, String password)
		{
			this.user_id = user_id;
			this.password = password;
		}
		String user_id;
		String password;

		@Override
		public void onResult(String result) 
		{
			Button btn = (Button)findViewById(R.id.buttonPublish);
			btn.setEnabled(mContentText.getEditableText().toString().length() > 0);
			
			Global.ServerMsg sm = Global.analyzeReturnCode(result);
			// Either code "4" or code "11" counts as a successful login. The user id is recorded,
			// the service is told that the login changed, and the pending publish is sent right
			// away.
			if(sm.code.equals("4") || sm.code.equals("11"))
			{
				//登录成功
				
				Global.setCurrentUserId(user_id);
				mServiceConn.getService().setLoginChange(true);
				
				publish();
				return;
			}
			else if(sm.msg.length()>0)
			{
				Util.toastMessage(PublishActivity.this, sm.msg);
			}
		}
		
	}
	
	

}
