/*
 * Login screen. It posts the typed user id and password, and LoginResultListener judges the JSON
 * answer. On success it sets the current user, stores the credentials with auto_login in the
 * default preferences and closes. When started with the "for_send" extra, it first sets result 1
 * so the caller can go on. Any other answer only shows the server's msg, if there is one.
 */
package com.zenletec.shuoshuo;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String user_id = ((EditText)findViewById(R.id.editUserName)).getText().toString();
				String password = ((EditText)findViewById(R.id.editPasword)).getText().toString();
				Map<String, String> mapParam = new HashMap<String, String>();
				mapParam.put("userid", user_id);
				mapParam.put("password", password);
				// The listener keeps the id and password typed at click time, so editing the
				// fields while the request runs does not change what gets saved.
				new NetTask(new LoginResultListener(user_id, password), "http://shuoshuo.example/android_user_login.php", true, null, mapParam).run();
			}
		});
	}

	class LoginResultListener implements NetTask.onResultListener {
		LoginResultListener(String user_id, String password) {
			this.user_id = user_id;
			this.password = password;
		}
		String user_id;
		String password;

		@Override
		public void onResult(String result) {
			Global.ServerMsg sm = Global.analyzeReturnCode(result);
			// Only codes "4" and "11" count as success. A non-JSON answer yields "" and falls
			// through to the message branch.
			if (sm.code.equals("4") || sm.code.equals("11")) {
				// 登录成功，记住用户，下次自动登录
				Global.setCurrentUserId(user_id);
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putString("user_id", user_id).putString("password", password).putBoolean("auto_login", true).apply();
				if (getIntent().getBooleanExtra("for_send", false))
					setResult(1);
				finish();
			} else if (sm.msg.length() > 0) {
				Util.toastMessage(LoginActivity.this, sm.msg);
			}
		}
	}
}
