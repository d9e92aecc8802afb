/*
 * Turns a text preference into an airport picker. On dialog bind, the stock edit field is hidden
 * and replaced by an autocomplete field with the same id and text, fed by
 * AirportSuggestionAdapter. The adapter queries the airport table as the user types and lists rows
 * as "name (IATA)"; choosing one fills the field with the bare IATA code. On a positive close, the
 * text is reduced to a three-letter code and checked. If the listener accepts it and it is
 * non-empty, it becomes the value and summary and is saved with its time zone id in default shared
 * preferences.
 */
package com.garvitra.android.GarviTra.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

public class AirportAutoCompletePreference extends EditTextPreference{
	private final Context context;
	
	/**
	 * The field getEditText returns. Only the two-argument constructor creates one up front, and
	 * each dialog bind replaces it.
	 */
	private AppCompatAutoCompleteTextView completionView = null;

	public AirportAutoCompletePreference(Context context) {
		super(context);
		
		this.context = context;
	}

	public AirportAutoCompletePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		completionView = new AppCompatAutoCompleteTextView(context, attrs);
		completionView.setThreshold(2);
	}

	public AirportAutoCompletePreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
	}

    @Override
    public EditText getEditText() {
        // Before the first bind this is the constructor's view or null; after a bind it is the
        // field in the dialog.
        return completionView;
    }
	
    @Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		{
			//hide old value display
			EditText oldText = view.findViewById(android.R.id.edit);
			// The new field joins the hidden field's parent, so it takes the stock field's place.
			ViewGroup parent = (ViewGroup)oldText.getParent();
			String oldValue = oldText.getText().toString();
			System.out.println("Hide editText: "+oldValue);
			oldText.setVisibility(View.GONE);
			
			completionView = new AppCompatAutoCompleteTextView(getContext())
			{
				@Override
				protected CharSequence convertSelectionToString(Object selectedItem) {
					Cursor cur = (Cursor) selectedItem;
			        // Choosing a suggestion fills the field with only the row's iata_code, so a
			        // picked airport reaches onDialogClosed as a three-character value.
			        return cur.getString(cur.getColumnIndexOrThrow("iata_code"));
				}
			};
			
			completionView.setId(android.R.id.edit);
			// Carries the current value into the new field so the dialog opens showing it.
			completionView.setText(oldValue);

	        // Starts without a cursor; the adapter opens its own database, which onDialogClosed
	        // closes.
	        AirportSuggestionAdapter adapter = new AirportSuggestionAdapter(
	                getContext(),
	                android.R.layout.simple_list_item_1,
	                null,
	                new String[] {"name_code"},
	                new int[] {android.R.id.text1},
	                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
	        );
	        
	        completionView.setAdapter(adapter);
			
			parent.addView(completionView);
		}
	}
	@Override
	protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The next bind makes a new suggestion adapter; this one's database is done with.
        ((AirportSuggestionAdapter) completionView.getAdapter()).database.closeAll();
        if ( positiveResult && completionView != null )
        {
        	String value = completionView.getText().toString();
        	// Serves both the match check and the time zone lookup below, and is closed at the end
        	// of the positive branch.
        	RosterDatabaseAdapter database = new RosterDatabaseAdapter(context);
        	database.open();
        	// Longer text is taken to end in "(XXX)", and the three characters before the last one
        	// are kept; for example, "Foo Intl (FOO)" gives "FOO".
        	if ( !value.equals("") && value.length() > 3 )
        	{
	        	//iata code
	        	value = value.substring(value.length()-4, value.length()-1);
				System.out.println("******"+value);
				//check if user have inputted exact match
				Cursor cur = database.queryFirst("SELECT * FROM airport WHERE iata_code=?", new String[] { value });
				// A null cursor is treated as an unknown code and clears the value.
				if ( cur == null )
				{
					Toast.makeText(context, "airport not found", Toast.LENGTH_LONG).show();
					value = "";
				}
        	}
        	else
        	if ( value.length() != 3 )
        	{
        		value = "";
        	}
        	
	        // The listener also sees an empty string, but only a non-empty value is stored. An
	        // empty one leaves the text, summary and preferences as they were.
	        if ( callChangeListener(value) )
	        {
	        	if ( !value.equals("") )
	        	{
	        		setText(value);
	        		setSummary(value);
	        		// save base airport to preference
	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	        		SharedPreferences.Editor prefsEditor = preferences.edit();
	        		// baseAirport is committed before the time zone lookup, so it is saved even if
	        		// that lookup finds no row.
	        		prefsEditor.putString("baseAirport", value);
	        		prefsEditor.commit();
		        	// save base airport time zone id to prefernce
	        		Cursor cur = database.queryFirst("SELECT * FROM airport WHERE iata_code=?", new String[] { value });
	        		if ( cur != null )
	        		{
	        			// The time zone id is read from the airport row by RosterHelper and
	        			// committed in a second write.
	        			String timezoneId = RosterHelper.getTimezoneId(cur);
	        			prefsEditor.putString("baseAirportTimezoneId", timezoneId);
	        			prefsEditor.commit();
	        			System.out.println("***baseAirportCode="+value+", baseAirportTimezoneId="+timezoneId);
	        		}
	        	}
	            
	        }
        	database.closeAll();
        }
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The one-argument and three-argument constructors leave completionView null until the
		// dialog is bound.
		if (completionView != null) completionView.setEnabled(enabled);
	}

	/**
	 * Cursor adapter that queries airports as the user types; it keeps its own database open while
	 * its dialog is shown.
	 */
	public class AirportSuggestionAdapter extends SimpleCursorAdapter
	{
		/**
		 * Opened in the constructor and closed by the enclosing preference's onDialogClosed; every
		 * filter query runs on it.
		 */
		RosterDatabaseAdapter database;
		
		public AirportSuggestionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			database = new RosterDatabaseAdapter(context);
			database.open();
		}

		@Override
		public CharSequence convertToString(Cursor cursor) {
			return super.convertToString(cursor);
		}
		
		 @Override
		    public Filter getFilter() {
		        return new Filter() {
		        	
		        	@Override
		            protected void publishResults(CharSequence constraint, FilterResults results) {
		                // changeCursor swaps in the new cursor and closes the old one. A null
		                // value, from an empty constraint, empties the list.
		                changeCursor((Cursor)results.values);
		                // With no rows the data set is invalidated, so the dropdown hides its
		                // entries.
		                if ( results.count > 0 )
		                	notifyDataSetChanged();
		                else
		                	notifyDataSetInvalidated();
		            }
		        	
		            @Override
		            protected FilterResults performFiltering(CharSequence constraint) {
		            	// Runs on the filter's worker thread. A null or empty constraint returns
		            	// count 0 and null values.
		            	FilterResults results = new FilterResults();
		            	Cursor cur = null;
		                if (constraint != null && constraint.length() > 0)
		                {
		                	// Escaped because the typed text is concatenated into the SQL.
		                	String escaped = RosterDatabaseAdapter.escapeQuotes(constraint);
		                	// Only airports with a non-empty IATA code are listed. A row matches
		                	// when its name starts with the text or its code equals the
		                	// upper-cased text, so "lhr" and "lh" both reach rows, the first by
		                	// code and the second by name prefix.
		                	String sql = "SELECT _id, " +
		                			"(name||' ('||iata_code||')') AS name_code, name, iata_code " +
		                			"FROM airport " +
		                			"WHERE " +
		                			"iata_code IS NOT NULL " +
		                			"AND iata_code!='' " +
		                			"AND (name LIKE '"+escaped+"%' " +
		                			"OR iata_code=UPPER('"+escaped+"')) " +
		                			"ORDER BY name";
		    				cur = database.queryFirst(sql, null);
		                }
		                if ( cur != null )
		                {
			                results.values = cur;
			                results.count = cur.getCount();
		                }
		                return results;
		            }
		        };
		    }
	}
}
