/*
 * Page for one post, titled with the chat_id passed as a CharSequence extra. A missing extra
 * appears as "null" in the title.
 */
package com.zenletec.shuoshuo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

// 一条说说的页面
public class ReplyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);
		((TextView)findViewById(R.id.textTitle)).setText("说说 #" + getIntent().getCharSequenceExtra("chat_id"));
	}
}
