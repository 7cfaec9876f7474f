/*
 * Passes bind events to an OnConnectListener and keeps the service for later getService calls. The
 * reference is null before the connection and after a disconnect.
 */
package com.zenletec.shuoshuo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ShuoServiceConnection implements ServiceConnection {
	public interface OnConnectListener {
		public void onConnect(ShuoService shuoService);

		public void onDisConnect(ShuoService shuoService);
	}

	OnConnectListener mListener;
	ShuoService mService;

	ShuoServiceConnection(OnConnectListener listener) {
		mListener = listener;
	}

	public ShuoService getService() {
		return mService;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast expects the binder from ShuoService running in this process.
		mService = ((ShuoService.LocalBinder)service).getService();
		mListener.onConnect(mService);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The listener is told before the reference is cleared, so it still receives the old
		// service.
		mListener.onDisConnect(mService);
		mService = null;
	}
}
