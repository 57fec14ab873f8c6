package euso.astrosecrets.android.calendar;

import android.content.ContentValues;

import java.io.Serializable;

public abstract class CalendarRecord implements Serializable
{
	/**
	 * Transient, so serialized copies drop it and read back as 0. CalendarDatabase deletes events
	 * whose value is 2.
	 */
	public transient int schemaVersion = 1;

	public abstract String getTableName();

	public abstract String getWhereClause();

	public abstract ContentValues toContentValues();
}
