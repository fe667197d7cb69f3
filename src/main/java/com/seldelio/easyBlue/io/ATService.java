/*
 * Bound service whose binder hands callers the instance; isRunning is true from onCreate until
 * onDestroy.
 */
package com.seldelio.easyBlue.io;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 蓝牙服务: 创建后处于运行状态, 直到被销毁
 */
public class ATService extends Service {

	private final IBinder binder = new ATServiceBinder();
	private boolean running = false;

	public class ATServiceBinder extends Binder {
		public ATService getService() {
			return ATService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
	}

	@Override
	public void onDestroy() {
		// Cleared before super.onDestroy so the flag is already false during teardown.
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public boolean isRunning() {
		return running;
	}
}
