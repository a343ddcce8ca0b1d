/*
 * An empty Service subclass: Android's default lifecycle runs, and onBind returning null gives
 * binding clients no IBinder.
 */
package com.ralteto.android.spotimote.BackgroundService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that Spotimote.startService names. It does no work of its own and offers no
 * binding.
 */
public class BackgroundService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
