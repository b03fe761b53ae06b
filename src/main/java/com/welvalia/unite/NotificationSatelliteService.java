/*
 * Service whose creation cancels the notification with id 1. Binding returns a Binder that exposes
 * this service instance, and START_STICKY asks the system to recreate the service after its
 * process is killed.
 */
package com.welvalia.unite;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class NotificationSatelliteService extends Service {
	public static final int NOTIFICATION_ID = 1;
	
	/**
	 * The binder holds this service, so a client in the same process can reach it through the
	 * service field.
	 */
	private final IBinder binder = new ServiceBinder(this);
	
	public class ServiceBinder extends Binder {
		public final Service service;
		public ServiceBinder(Service service) {
			this.service = service;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(NOTIFICATION_ID);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

}
