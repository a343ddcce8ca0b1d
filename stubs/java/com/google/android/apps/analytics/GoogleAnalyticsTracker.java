/*
 * Stand-in for the Google Analytics SDK v1 class com.google.android.apps.analytics.
 * GoogleAnalyticsTracker. Written from the app's callers only. It sends nothing anywhere: it keeps
 * what it is given in memory and lets it be read back.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared tracker. Page views and events are kept in the order given; custom variables are kept
 * by slot (1 to 5), a later one replacing the earlier one in its slot.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker s_instance = new GoogleAnalyticsTracker();

	/**
	 * A custom variable as given to setCustomVar.
	 */
	public static final class CustomVar {
		public final String name;
		public final String value;

		CustomVar(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	private boolean m_started;
	private String m_accountId;
	private String m_productName;
	private String m_productVersion;
	private final Map<Integer, CustomVar> m_customVars = new HashMap<Integer, CustomVar>();
	private final List<String> m_pageViews = new ArrayList<String>();
	private final List<String> m_events = new ArrayList<String>();
	private int m_dispatchCount;

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return s_instance;
	}

	public synchronized void start(String accountId, Context context) {
		m_accountId = accountId;
		m_started = true;
	}

	public synchronized void start(String accountId, int dispatchPeriod, Context context) {
		// dispatchPeriod is ignored here, so nothing is ever dispatched on a timer, unlike the
		// SDK, which dispatches on that period.
		start(accountId, context);
	}

	public synchronized void setProductVersion(String name, String version) {
		m_productName = name;
		m_productVersion = version;
	}

	/**
	 * Returns false, keeping nothing, for a slot outside 1 to 5.
	 */
	public synchronized boolean setCustomVar(int index, String name, String value) {
		if (index < 1 || index > 5) {
			return false;
		}
		m_customVars.put(index, new CustomVar(name, value));
		return true;
	}

	/**
	 * Kept as "category/action/label/value".
	 */
	public synchronized void trackEvent(String category, String action, String label, int value) {
		m_events.add(category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void trackPageView(String pageUrl) {
		m_pageViews.add(pageUrl);
	}

	public synchronized void dispatch() {
		// Only counts the call: the kept page views and events stay in memory, where the SDK sends
		// its stored hits and drops them.
		m_dispatchCount++;
	}

	public synchronized void stop() {
		m_started = false;
	}

	public synchronized boolean isStarted() {
		return m_started;
	}

	public synchronized String getAccountId() {
		return m_accountId;
	}

	public synchronized CustomVar getCustomVar(int index) {
		return m_customVars.get(index);
	}

	public synchronized List<String> getPageViews() {
		return new ArrayList<String>(m_pageViews);
	}

	public synchronized int getDispatchCount() {
		return m_dispatchCount;
	}
}
