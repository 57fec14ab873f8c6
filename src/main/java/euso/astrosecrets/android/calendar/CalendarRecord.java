package euso.astrosecrets.android.calendar;

import android.content.ContentValues;

import java.io.Serializable;

public abstract class CalendarRecord implements Serializable
{
	/**
	 * 1 stores the event, 2 deletes it (CalendarDatabase). Transient, so serialized copies drop it
	 * and read back as 0.
	 */
	public transient int action = 1;

	public abstract String getTableName();

	public abstract String getWhereClause();

	public abstract ContentValues toContentValues();
}
