/*
 * Lets the user pick a time of day in a dialog and stores it as an "H:M" string. The picker widget
 * is created once and reused: it is loaded from the hour and minute fields when the dialog binds
 * and read back into them when the dialog closes with Set. The summary is kept as a template in
 * which @time becomes the formatted time and @period becomes a spelled-out duration. setSummary
 * only stores the template, and the text is filled in when the view binds and when the dialog
 * closes.
 */
package com.garvitra.android.GarviTra.Utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

public class TimePickerPreference extends DialogPreference {
	protected TimePicker timePicker = null;
	protected int hour = 0;
	protected int minute = 0;
	/**
	 * Summary template, taken from the android:summary attribute or from setSummary;
	 * applySummaryTemplate fills it in before passing it to the base class.
	 */
	private CharSequence summaryText = null;
	/**
	 * Nothing in this class sets it to false. It chooses the picker's mode and toString's format.
	 */
	protected boolean is24Hour = true;
	protected TextView textView;

	public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setPositiveButtonText("Set");
		setNegativeButtonText("Cancel");
		
		summaryText = attrs == null ? null : attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "summary");
		timePicker = new TimePicker(context, attrs, defStyle);
	}

	public TimePickerPreference(Context context, AttributeSet attrs) {
		// Delegates to the three-argument constructor, then replaces the picker built there with
		// one made without the default style.
		this(context, attrs, android.R.attr.preferenceStyle);
		summaryText = attrs == null ? null : attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "summary");
		timePicker = new TimePicker(context, attrs);
	}
	public TimePickerPreference(Context context) {
		this(context, null);
		timePicker = new TimePicker(context);
	}
	
	private void applySummaryTemplate(CharSequence value) {
		if ( value != null )
		{
			if ( value.toString().contains("@time") )
			{
				// @time is replaced with toString(), e.g. "07:05" in 24-hour mode.
				value = value.toString().replaceAll("@time\\b", toString());
			}
			else
			if ( value.toString().contains("@period") )
			{
				//only support full hours and full minutes
				String[] time = toString().split(":");
				int hour = Integer.parseInt(time[0]);
				int min = Integer.parseInt(time[1]);
				// Zero parts are dropped and units are singular for 1: 1:30 gives "1 hour 30
				// minutes", 2:00 gives "2 hours" after the trim, and 0:01 gives "1 minute".
				String text = 
					(hour == 0 ? "" : hour + " hour"+(hour == 1 ? "" : "s")+" ")
					+ (min == 0 ? "" : min + " minute"+(min == 1 ? "" : "s"));
				value = value.toString().replaceAll("@period\\b", text.trim());
			}
		}
		// A template with neither token still goes to the base setSummary, because the override
		// below only stores it.
		super.setSummary(value);
	}
	
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// The picker is reloaded from the fields on each bind, so changes made in a cancelled
		// dialog are discarded.
		timePicker.setIs24HourView(is24Hour);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}
	
	@Override
	public void onBindView(View view) {
		// Filling the template before the base bind lets the row show the current time.
		applySummaryTemplate(summaryText);
		super.onBindView(view);
	}
	
	@Override
	protected View onCreateDialogView() {
		// The picker is reused; it leaves the previous dialog before joining the new one.
		if ( timePicker.getParent() != null ) ((ViewGroup) timePicker.getParent()).removeView(timePicker);
		return timePicker;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if ( positiveResult ){
        	timePicker.clearFocus();
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
            // Stored without zero padding, e.g. 7:05 as "7:5"; onSetInitialValue parses either
            // form with split and parseInt.
            String value = String.valueOf(hour)+":"+String.valueOf(minute);
            if ( callChangeListener(value) ) {
                persistString(value);
            }
        }
        // Also runs on cancel, so the summary matches the fields after every close.
        applySummaryTemplate(summaryText); 
	}
	@Override
    protected Object onGetDefaultValue(TypedArray a, int index) { return a.getString(index); }

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String time;
		// With restoreValue the persisted string wins, falling back to the default or "00:00";
		// otherwise the default is used and saved when persistence is on.
		if ( restoreValue )
			time = defaultValue == null ? getPersistedString("00:00") : getPersistedString(defaultValue.toString());
		else {
			time = defaultValue == null ? "00:00" : defaultValue.toString();
			if ( shouldPersist() ) {
				persistString(time);
			}
		}
		// Expects "H:M"; for example, "18:45" sets hour 18 and minute 45.
		String[] data = time.split(":");
		hour = Integer.parseInt(data[0]);
		minute = Integer.parseInt(data[1]);
	}

	@Override
	public void setSummary(CharSequence summary) {
		// Stores the template without showing it; it appears at the next onBindView or dialog
		// close.
		summaryText = summary;
	}
	@Override
	public String toString() {
		if ( is24Hour )
			return (hour < 10 ? "0" : "")+Integer.toString(hour)+":"+(minute < 10 ? "0" : "")+Integer.toString(minute);
		else
		{
			// For example, hour 0 gives "12:.. AM", hour 12 gives "12:.. PM" and hour 13 gives
			// "01:.. PM".
			int hr = hour % 12;
			return (hr == 0 ? "12" : (hr < 10 ? "0" : "")+Integer.toString(hr) )
				+":"+(minute < 10 ? "0" : "")+Integer.toString(minute)
				+(hour < 12 ? " AM" : " PM");
		}
	}
}
