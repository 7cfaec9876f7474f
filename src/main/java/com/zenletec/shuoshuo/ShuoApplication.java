package com.zenletec.shuoshuo;

import android.app.Application;

// 程序启动时把Context交给Global，无论先进入哪个页面
public class ShuoApplication extends Application {
	/**
	 * Application.onCreate runs before any component is created, so Global is ready for all of
	 * them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Global.init(this);
	}
}
