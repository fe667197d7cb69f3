package com.seldelio.easyBlue.io;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.seldelio.easyBlue.Bluemd;

/**
 * Tracks the ATService bound through this connection: the binder is unwrapped on connect and
 * cleared on disconnect. isRunning reports false while unbound or if the query throws.
 */
public class ATServiceConnection implements ServiceConnection {

	Bluemd bluemd = null;

	public ATServiceConnection(Bluemd bluemd) {
		this.bluemd = bluemd;
	}

	private ATService service = null;

	public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be an ATService.ATServiceBinder, or this cast throws.
        service = ((ATService.ATServiceBinder)binder).getService();
	}

	public void onServiceDisconnected(ComponentName name) {
		service=null;
	}

	/**
	 * 返回Service
	 * 
	 * @return
	 */
	public ATService getService() {
		return service;
	}

	/**
	 * 返回service是否处于开启状态
	 * 
	 * @return
	 */
	public boolean isRunning() {
		boolean isRunning = false;
		try {
			if (service == null) {
				return false;
			}
			isRunning = service.isRunning();
		} catch (Exception e) {
		}
		return isRunning;
	}

}
