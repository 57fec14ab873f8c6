/*
 * Stores two kinds of SQLite data: key/value settings grouped by service type, and dated calendar
 * events with each date held as an integer such as 20150301. Every public method takes a static
 * lock shared by all instances, opens the database, does its work, and closes the database in
 * finally before releasing the lock, so each call is a self-contained session. Writes go through
 * upsertRecord, which finds an existing row by a record's where clause and either updates it or
 * inserts a new one. loadWomanCalendar feeds stored events into a CycleTracker and triggers its
 * recalculation.
 */
package euso.astrosecrets.android.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import hirondelle.date4j.DateTime;
import euso.astrosecrets.android.date.DateHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class CalendarDatabase extends SQLiteOpenHelper
{
	private static final String TAG = CalendarDatabase.class.getName();
	/**
	 * Static and fair: one lock serializes access from every instance, and waiting threads get it
	 * in arrival order.
	 */
	private static ReentrantLock dbLock = new ReentrantLock(true);

	public CalendarDatabase(Context context)
	{
		super(context, "AstroSecrets.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			// Both tables reject a duplicate row (same key and service type, or same date and
			// event type) with a failing insert; upsertRecord looks rows up first to avoid that.
			db.execSQL(
					"CREATE TABLE astro_service (id INTEGER PRIMARY KEY AUTOINCREMENT,key TEXT NOT NULL COLLATE LOCALIZED,value TEXT NOT NULL COLLATE LOCALIZED,service_type INTEGER NOT NULL, UNIQUE(key, service_type) ON CONFLICT FAIL);");
			db.execSQL(
					"CREATE TABLE astro_calendar (id INTEGER PRIMARY KEY AUTOINCREMENT,event_date INTEGER NOT NULL,event_type INTEGER NOT NULL, UNIQUE(event_date, event_type) ON CONFLICT FAIL);");
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	private void closeDatabase(SQLiteDatabase db)
	{
		try
		{
			if (db != null)
			{
				db.close();
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	public static void closeHelper(CalendarDatabase helper)
	{
		try
		{
			if (helper != null)
			{
				helper.close();
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the value of the first row matching the type and key, or null when none matches or
	 * when an error is caught and logged.
	 */
	public String getServiceValue(int type, String key)
	{
		SQLiteDatabase db = null;
		try
		{
			dbLock.lock();
			db = getReadableDatabase();
			ServiceSetting setting = new ServiceSetting();
			setting.key = key;
			setting.serviceType = type;
			String value = null;
			Cursor cursor = db.query("astro_service", new String[]{"id", "value"},
					setting.getWhereClause(), null, null, null, null);
			if (cursor != null)
			{
				if (cursor.moveToNext())
				{
					value = cursor.getString(1);
				}
				cursor.close();
			}
			return value;
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
		}
		finally
		{
			closeDatabase(db);
			// Unlock comes after closing, so no other thread opens the database while this one is
			// still closing it.
			dbLock.unlock();
		}
		return null;
	}

	public void saveService(int type, String key, String value)
	{
		ServiceSetting setting = new ServiceSetting();
		setting.key = key;
		setting.value = value;
		setting.serviceType = type;
		saveRecord(setting);
	}

	/**
	 * Fills the tracker in two ways: type 3 events inside the range go to logDate, while types 1,
	 * 2 and 4 are collected into three date lists for recalculate. Each list holds the latest such
	 * event before the range, then all of them in range, then the earliest one after it, so a
	 * cycle crossing the range edges still has its start and end. Errors are rethrown as
	 * RuntimeException.
	 */
	public void loadWomanCalendar(CycleTracker tracker)
	{
		SQLiteDatabase db = null;
		try
		{
			dbLock.lock();
			Log.d(TAG, "loadWomanCalendar: begin...");
			db = getReadableDatabase();

			String minDateStr = tracker.getMinDate().format("YYYY-MM-DD");
			String maxDateStr = tracker.getMaxDate().format("YYYY-MM-DD");
			// Formatted as YYYY-MM-DD and then stripped of dashes, so 2015-03-01 becomes 20150301
			// and integer comparison in SQL follows calendar order.
			int minDateInt = dateToInt(minDateStr);
			int maxDateInt = dateToInt(maxDateStr);
			// Limit "0, 1" with descending order yields at most the single nearest earlier event.
			List<CalendarEvent> prevBegin = queryEvents(db, "event_date<" + minDateInt + " AND event_type=1", "event_date DESC", "0, 1");
			List<CalendarEvent> prevEnd = queryEvents(db, "event_date<" + minDateInt + " AND event_type=2", "event_date DESC", "0, 1");
			List<CalendarEvent> prevPregnancy = queryEvents(db, "event_date<" + minDateInt + " AND event_type=4", "event_date DESC", "0, 1");
			// Sorted by type and then by date, so the events of one type reach the loop in
			// ascending date order and each list stays sorted.
			List<CalendarEvent> events = queryEvents(db, "event_date>=" + minDateInt + " AND event_date<=" + maxDateInt, "event_type ASC, event_date ASC", null);
			for (CalendarEvent event : events)
			{
				String evDate = intToDate(event.eventDate);
				if (event.eventType == 1)
				{
					prevBegin.add(event);
				}
				else if (event.eventType == 2)
				{
					prevEnd.add(event);
				}
				else if (event.eventType == 4)
				{
					prevPregnancy.add(event);
				}
				else if (event.eventType == 3)
				{
					tracker.logDate(evDate);
				}
			}
			// Appended last, after the in-range events, which keeps each list ascending.
			prevBegin.addAll(queryEvents(db, "event_date>" + maxDateInt + " AND event_type=1", "event_date ASC", "0, 1"));
			prevEnd.addAll(queryEvents(db, "event_date>" + maxDateInt + " AND event_type=2", "event_date ASC", "0, 1"));
			prevPregnancy.addAll(queryEvents(db, "event_date>" + maxDateInt + " AND event_type=4", "event_date ASC", "0, 1"));
			tracker.recalculate(toPeriodList(prevBegin), toPeriodList(prevEnd), toPeriodList(prevPregnancy));
		}
		catch (Throwable ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage(), ex);
		}
		finally
		{
			closeDatabase(db);
			Log.d(TAG, "loadWomanCalendar: done");
			dbLock.unlock();
		}
	}

	/**
	 * Finds the most recent type 1 event on or before the given day (<= includes the day itself)
	 * and returns it as a day-start DateTime, or null if there is none.
	 */
	public DateTime getLastPeriodStart(DateTime date)
	{
		SQLiteDatabase db = null;
		try
		{
			dbLock.lock();
			Log.d(TAG, "getLastPeriodStart: begin...");
			db = getReadableDatabase();
			String maxDateStr = date.format("YYYY-MM-DD");
			int maxDateInt = dateToInt(maxDateStr);
			List<CalendarEvent> prevBegin = queryEvents(db, "event_date<=" + maxDateInt + " AND event_type=1", "event_date DESC", "0, 1");
			if (prevBegin.size() != 0)
			{
				CalendarEvent event = prevBegin.get(0);
				return DateHelper.parseDayStart(intToDate(event.eventDate));
			}
		}
		catch (Throwable ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage(), ex);
		}
		finally
		{
			closeDatabase(db);
			Log.d(TAG, "getLastPeriodStart: done");
			dbLock.unlock();
		}
		return null;
	}

	private List<DateTime> toPeriodList(List<CalendarEvent> prevBegin)
	{
		List<DateTime> periodDates = new ArrayList<DateTime>();
		for (CalendarEvent event : prevBegin)
		{
			periodDates.add(DateHelper.parseDayStart(intToDate(event.eventDate)));
		}
		return periodDates;
	}

	/**
	 * Returns every row of the calendar table in no set order.
	 */
	public List<CalendarEvent> getAllEvents()
	{
		SQLiteDatabase db = null;
		try
		{
			dbLock.lock();
			Log.d(TAG, "backupCalendarData: begin...");
			db = getReadableDatabase();
			List<CalendarEvent> list = queryEvents(db, null, null, null);
			Log.d(TAG, "backupCalendarData: list: " + list.size());
			return list;
		}
		catch (Throwable ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage(), ex);
		}
		finally
		{
			closeDatabase(db);
			Log.d(TAG, "backupCalendarData: done");
			dbLock.unlock();
		}
	}

	/**
	 * Neither takes the lock nor opens the database, so callers must already hold both. The cursor
	 * is closed even when reading throws.
	 */
	private List<CalendarEvent> queryEvents(SQLiteDatabase db, String selection, String orderBy, String limit)
	{
		List<CalendarEvent> events = new ArrayList<CalendarEvent>();
		Cursor cursor = null;
		try
		{
			cursor = db.query("astro_calendar", new String[]{"id", "event_type", "event_date"}, selection,
					null, null, null, orderBy, limit);
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					CalendarEvent event = new CalendarEvent();
					event.eventId = cursor.getInt(0);
					event.eventType = cursor.getInt(1);
					event.eventDate = cursor.getInt(2);
					events.add(event);
				}
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return events;
	}

	/**
	 * Returns the set of event types stored for one YYYY-MM-DD date, or an empty set when there
	 * are none.
	 */
	public Set<Integer> getEventTypes(String date)
	{
		SQLiteDatabase db = null;
		try
		{
			dbLock.lock();
			db = getReadableDatabase();
			Set<Integer> types = new HashSet<Integer>();
			Cursor cursor = db.query("astro_calendar", new String[]{"event_type"},
					"event_date=" + dateToInt(date), null, null, null, null);
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					types.add(cursor.getInt(0));
				}
				cursor.close();
			}
			return types;
		}
		catch (Throwable ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage(), ex);
		}
		finally
		{
			closeDatabase(db);
			dbLock.unlock();
		}
	}

	/**
	 * Applies each event in list order: action 2 deletes the rows matching its where clause, and
	 * any other value upserts it. No transaction is used, so events handled before a failure stay
	 * applied. Null or empty input returns without taking the lock.
	 */
	public void updateCalendarEvents(List<CalendarEvent> events)
	{
		if (events == null || events.size() == 0)
		{
			return;
		}

		SQLiteDatabase db = null;
		try
		{
			dbLock.lock();
			db = getWritableDatabase();
			for (CalendarEvent event : events)
			{
				Log.d(TAG, "updateCalendarEvents: " + event.action + ": " + event.getWhereClause());
				// state 2 marks an event for deletion
				if (event.action == 2)
				{
					db.delete(event.getTableName(), event.getWhereClause(), null);
				}
				else
				{
					upsertRecord(event, db);
				}
			}
		}
		catch (Throwable ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage(), ex);
		}
		finally
		{
			closeDatabase(db);
			dbLock.unlock();
		}
	}

	/**
	 * Turns YYYY-MM-DD into an integer, so 2015-03-01 becomes 20150301. Input that fails to parse
	 * gives 0 after logging.
	 */
	public static int dateToInt(String date)
	{
		try
		{
			return Integer.parseInt(date.replace("-", ""));
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
		}
		return 0;
	}

	/**
	 * Reverses dateToInt for 8-digit values, so 20150301 becomes 2015-03-01. Shorter values such
	 * as 0 make substring throw, and "" is returned.
	 */
	public static String intToDate(int date)
	{
		try
		{
			String dateStr = String.valueOf(date);
			return dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8);
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
		}
		return "";
	}


	/**
	 * Deletes every setting row of the given service type.
	 */
	public void deleteService(final int serviceType)
	{
		SQLiteDatabase db = null;
		try
		{
			dbLock.lock();
			db = getWritableDatabase();
			db.delete("astro_service", "service_type=" + serviceType, null);
		}
		catch (Throwable ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage(), ex);
		}
		finally
		{
			closeDatabase(db);
			dbLock.unlock();
		}
	}

	private void saveRecord(CalendarRecord record)
	{
		SQLiteDatabase db = null;
		try
		{
			dbLock.lock();
			db = getWritableDatabase();
			upsertRecord(record, db);
		}
		catch (Throwable ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage(), ex);
		}
		finally
		{
			closeDatabase(db);
			dbLock.unlock();
		}
	}

	/**
	 * The caller must hold the lock and pass a writable database. Only the first matching row's id
	 * is used. An id of -1 means no match, so the record is inserted, and a duplicate insert
	 * throws. Otherwise that row is updated by id, with rollback on conflict.
	 */
	private void upsertRecord(CalendarRecord record, SQLiteDatabase db)
	{
		int id = -1;
		Cursor cursor = db.query(record.getTableName(), new String[]{"id"},
				record.getWhereClause(), null
				, null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToNext())
			{
				id = cursor.getInt(0);
			}
			cursor.close();
		}

		ContentValues values = record.toContentValues();
		Log.d(TAG, "insertOrUpdate: " + values);

		if (id == -1)
		{
			db.insertOrThrow(record.getTableName(), null, values);
		}
		else
		{
			String where = "id=" + id;
			db.updateWithOnConflict(record.getTableName(), values, where, null,
					SQLiteDatabase.CONFLICT_ROLLBACK);
		}
	}

}
