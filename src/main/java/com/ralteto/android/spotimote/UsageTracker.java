/*
 * Wraps the Google Analytics tracker for the app. The constructor starts it with a fixed property
 * ID, then records the app version and four device custom variables. The event, page-view and
 * dispatch calls go through one lock, so they are serialized across threads.
 */
package com.ralteto.android.spotimote;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UsageTracker 
{
	public static final String WEBSITE_ID = "UA-XXXXXXXX-X";
	
	Lock m_trackerLock;
	Context m_context;
	GoogleAnalyticsTracker m_tracker;
	
	public UsageTracker(Context context, int dispatchPeriod)
	{
		m_trackerLock = new ReentrantLock();
		m_tracker = GoogleAnalyticsTracker.getInstance();
		m_context = context;
		
		// With 0 the tracker starts without an automatic period and sends only on dispatch().
		// Otherwise it sends on its own every dispatchPeriod seconds; Spotimote passes 600.
		if (dispatchPeriod == 0)
		{
			m_tracker.start(WEBSITE_ID, context);
		}
		else
		{
			m_tracker.start(WEBSITE_ID, dispatchPeriod, context);
		}
		
		setProductVersion();
		setVisitorCustomVars();
	}
	
	private void setProductVersion()
	{
		PackageInfo pInfo;
		
		try {
		  pInfo = m_context.getPackageManager().getPackageInfo(  
		      m_context.getPackageName(), 0 );
		} catch (PackageManager.NameNotFoundException e) {
		  // If the package cannot be found, no product version is set.
		  return;
		}

		m_tracker.setProductVersion(pInfo.versionName, Integer.toString(pInfo.versionCode));
	}
	
	public void setVisitorCustomVars()
	{
		// Custom variable slots 1 to 4 hold medium, screen size (set in setScreenVar), device
		// model and OS version.
		m_tracker.setCustomVar(1, "Medium", "Mobile App");
		setScreenVar();
		m_tracker.setCustomVar(3, "DeviceModel", Build.MODEL);
		m_tracker.setCustomVar(4, "OsVersion", Build.VERSION.RELEASE);
	}
	
	private void setScreenVar()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE);

		wm.getDefaultDisplay().getMetrics(metrics);
		// Slot 2 holds the screen size as width x height in pixels, for example "720x1280".
		m_tracker.setCustomVar(2, "Screen", new StringBuilder().append(Integer.toString(metrics.widthPixels)).append("x").append(Integer.toString(metrics.heightPixels)).toString());		
	}
	
	public void addEvent(String category, String action, String label, int value)
	{
		m_trackerLock.lock();
		m_tracker.trackEvent(category, action, label, value);
		m_trackerLock.unlock();
	}
	
	public void addPage(String pageName)
	{
		m_trackerLock.lock();
		m_tracker.trackPageView(pageName);
		m_trackerLock.unlock();
	}
	
	public void dispatch()
	{
		m_trackerLock.lock();
		m_tracker.dispatch();
		m_trackerLock.unlock();
	}
	
	public void stop()
	{
		m_tracker.stop();
	}
}
