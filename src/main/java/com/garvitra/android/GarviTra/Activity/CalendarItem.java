package com.garvitra.android.GarviTra.Activity;

/**
 * A device calendar as listed in RMExport2CalendarActivity's spinner: its display name and its
 * CalendarContract id.
 */
public class CalendarItem {
	public String displayName;
	public String id;

	public CalendarItem(String displayName, String id) {
		this.displayName = displayName;
		this.id = id;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
