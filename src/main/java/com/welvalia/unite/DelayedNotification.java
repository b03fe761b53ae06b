/*
 * Keeps pending notifications in private shared preferences and uses one alarm to show each one
 * when its time comes. Every entry point goes through process, which loads the stored id/time/JSON
 * entries. It can then remove one id, add or replace one entry, and show every due entry. It
 * writes the list back if anything changed and returns the earliest remaining time. That time
 * feeds scheduleAlarm, which re-arms the single alarm, and when the alarm fires, onReceive repeats
 * the cycle.
 */
package com.welvalia.unite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class DelayedNotification extends BroadcastReceiver {
	private static final String TAG = "DelayedNotification";

	/**
	 * Entry i is stored under time<i>, id<i> and data<i>, and count holds the number of entries.
	 */
	private static final String KEY_COUNT = "count";
	private static final String KEY_TIME = "time";
	private static final String KEY_ID = "id";
	private static final String KEY_DATA = "data";

	private static SharedPreferences getPref(Context ctx) {
		String name = DelayedNotification.class.getCanonicalName();
		return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static long process(Context ctx, int idToCancel, int id, long time, JSONObject data, boolean fire) {
		Log.i(TAG, "Processing " + (new Date()).toString());

		SharedPreferences pref = getPref(ctx);
		
		int count = pref.getInt(KEY_COUNT, 0);
		ArrayList<Long> times = new ArrayList<Long>(1+count);
		ArrayList<Integer> ids = new ArrayList<Integer>(1+count);
		ArrayList<String> packetData = new ArrayList<String>(1+count);
		// Entries with a zero time, a zero id or empty data are skipped on load, so 0 can mean
		// "none" for both id and time.
		for(int ix=0; ix<count; ix++) {
			long t = pref.getLong(KEY_TIME + ix, 0);
			if(t != 0) {
				int i = pref.getInt(KEY_ID + ix, 0);
				if(i != 0) {
					String d = pref.getString(KEY_DATA + ix, null);
					if((d != null) && (d.length() != 0)) {
						times.add(t);
						ids.add(i);
						packetData.add(d);
					}
				}
			}
		}
		
		// Cancel
		boolean updateStorage = false;
		// Only the first entry with that id is removed.
		if(idToCancel != 0) {
			for(int ix=0; ix<ids.size(); ix++) {
				if(idToCancel == ids.get(ix)) {
					updateStorage = true;
					ids.remove(ix);
					times.remove(ix);
					packetData.remove(ix);
					break;
				}
			}
		}

		// Add
		if((id != 0) && (time != 0) && (data != null)) {
			// An existing entry with the same id is replaced, so after an add that id is pending
			// only once.
			updateStorage = true;
			for(int ix=0; ix<ids.size(); ix++) {
				if(id == ids.get(ix).intValue()) {
					ids.remove(ix);
					times.remove(ix);
					packetData.remove(ix);
					break;
				}
			}
			times.add(time);
			ids.add(id);
			packetData.add(data.toString());
		}
		
		// Fire
		if(fire) {
			long now = System.currentTimeMillis();
			for(int ix=0; ix<ids.size(); ix++) {
				long t = times.get(ix);
				// Due entries are shown and then removed; ix-- keeps the loop from skipping the
				// entry that moves into the freed index. A JSON or display error is logged, and
				// the entry is still dropped.
				if(t <= now) {
					int i = ids.get(ix);
					String strData = packetData.get(ix);
					
					Log.i(TAG, "Firing [" + i + "]: " + (new Date(t)).toString());
					updateStorage = true;
					try {
						JSONObject json = new JSONObject(strData);
						UniteNtfPlugin.showNotificationInt(json, ctx, null, true);
					} catch (Exception e) {
						Log.e(TAG, "Exception", e);
					}
					
					ids.remove(ix);
					times.remove(ix);
					packetData.remove(ix);
					ix--;
				}
			}
		}
		
		if(updateStorage) {
			Log.i(TAG, "Updating storage, count " + ids.size());
			// Clearing first removes keys left at higher indexes: going from 3 entries to 2 leaves
			// no stale time2, id2 or data2.
			SharedPreferences.Editor ed = pref.edit().clear();
			
			ed.putInt(KEY_COUNT, ids.size());
			for(int ix=0; ix<ids.size(); ix++) {
				ed.putInt(KEY_ID + ix, ids.get(ix));
				ed.putLong(KEY_TIME + ix, times.get(ix));
				ed.putString(KEY_DATA + ix, packetData.get(ix));
			}
			
			ed.commit();
		}
		
		// 0 means nothing is pending, and scheduleAlarm then does nothing.
		long next = 0;
		for(int ix=0; ix<ids.size(); ix++) {
			long t = times.get(ix);
			if((next == 0) || (t < next))
				next = t;
		}
		return next;
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		Log.i(TAG, "Alarm " + (new Date()).toString());
		long next = process(ctx, 0, 0, 0, null, true);
		scheduleAlarm(ctx, next);
	}
	
	private static void scheduleAlarm(Context ctx, long time) {
		if(time == 0)
			return;
		Intent intent = new Intent(ctx, DelayedNotification.class);
		// The same intent and request code give the same PendingIntent each time, so AlarmManager
		// replaces the earlier alarm instead of adding another.
		PendingIntent alarm = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmMgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, time, alarm);
		Log.i(TAG, "Next alarm scheduled: " + (new Date(time)).toString());
	}
	
	
	public static void schedule(Context ctx, int id, long time, JSONObject packetData) {
		// Times not in the future are dropped without being stored or shown.
		if(time <= System.currentTimeMillis()) {
			Log.w(TAG, "Ignoring, overdue [" + id + "] " + (new Date(time)).toString());
			return;
		}

		Log.i(TAG, "Scheduling [" + id + "] " + (new Date(time)).toString());
		long next = process(ctx, 0, id, time, packetData, true);
		scheduleAlarm(ctx, next);
		Log.i(TAG, "Final schedule [" + id + "] " + (new Date(next)).toString());
	}
	
	public static void hideNotification(Context ctx, int id) {
		Log.i(TAG, "Cancelling [" + id + "]");
		// Passing false keeps due entries from being shown during a cancel.
		long next = process(ctx, id, 0, 0, null, false);
		scheduleAlarm(ctx, next);
	}

	public static void clearAllNotifications(Context ctx) {
		Log.i(TAG, "Cancelling ALL");
		SharedPreferences pref = getPref(ctx);
		pref.edit().clear().commit();
	}
}
