/*
 * A concrete DialogPreference with only the constructor that preference XML inflation calls; the
 * dialog behaviour is left to the base class.
 */
package com.garvitra.android.GarviTra.Utility;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class CustomDialogPreference extends DialogPreference {

	public CustomDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
