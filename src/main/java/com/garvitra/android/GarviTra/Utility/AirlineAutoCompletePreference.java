/*
 * Turns a text preference into an airline picker. When its dialog is bound, the stock edit field
 * is hidden and replaced by an autocomplete field backed by AirlineSuggestionAdapter, with the
 * same id and text. As the user types, the adapter's filter queries the airline table and lists
 * rows as "name (IATA-ICAO)"; picking one puts that text in the field. On a positive close, the
 * ICAO code is cut out of the text, checked against the airline table and saved under "ars" in
 * default shared preferences, and the full text becomes the preference value.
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

public class AirlineAutoCompletePreference extends EditTextPreference{
	
	private final Context context;
	/**
	 * The field getEditText returns. Only the two-argument constructor creates one up front, and
	 * each dialog bind replaces it with a new one.
	 */
	private AppCompatAutoCompleteTextView completionView = null;

	public AirlineAutoCompletePreference(Context context) {
		super(context);
		this.context = context;
	}

	public AirlineAutoCompletePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		completionView = new AppCompatAutoCompleteTextView(context, attrs);
		completionView.setThreshold(2);
	}

	public AirlineAutoCompletePreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

    @Override
    public EditText getEditText() {
        // Before the first bind this is the constructor's view, or null for the other
        // constructors; after a bind it is the field shown in the dialog.
        return completionView;
    }
	
    @Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		{
			//hide old value display
			EditText oldText = view.findViewById(android.R.id.edit);
			// The new field is added to the hidden field's parent, so it appears where the stock
			// field was.
			ViewGroup parent = (ViewGroup)oldText.getParent();
			String oldValue = oldText.getText().toString();
			System.out.println("Hide editText: "+oldValue);
			oldText.setVisibility(View.GONE);
			
			completionView = new AppCompatAutoCompleteTextView(getContext())
			{
				@Override
				protected CharSequence convertSelectionToString(Object selectedItem) {
					// Runs when a suggestion is chosen. The field's text becomes the row's
					// name_code, a name followed by "(IATA-ICAO)", which onDialogClosed later
					// parses for the ICAO part.
					Cursor cur = (Cursor) selectedItem;
			        return cur.getString(cur.getColumnIndexOrThrow("name_code"));
				}
			};
			
			completionView.setId(android.R.id.edit);
			// The old text is carried over, so the dialog opens showing the current value.
			completionView.setText(oldValue);

	        // The adapter starts with no cursor, and its filter supplies one per query. It opens
	        // its own database, which onDialogClosed closes.
	        AirlineSuggestionAdapter adapter = new AirlineSuggestionAdapter(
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
        ((AirlineSuggestionAdapter) completionView.getAdapter()).database.closeAll();
        if ( positiveResult && completionView != null )
        {
        	String value = completionView.getText().toString();
        	String airlineCode = "";
        	// A value of three characters or fewer, including an empty one, clears both the text
        	// and the code.
        	if ( !value.equals("") && value.length() > 3 )
        	{ //name (code)
	        	// Takes the code between the last '-' and the closing bracket, e.g. "Foo Air (FA-FOO)"
	        	// gives "FOO".
	        	airlineCode = value.substring(value.lastIndexOf('-')+1, value.length()-1);
				System.out.println("******"+airlineCode);
				RosterDatabaseAdapter database = new RosterDatabaseAdapter(context);
				database.open();
				//check if user have inputted exact match
				Cursor cur = database.queryFirst("SELECT * FROM airline WHERE icao=?", new String[] { airlineCode });
				// A null cursor is taken as no airline with that ICAO code, so the text and code
				// are both cleared instead of saved.
				if ( cur == null )
				{
					Toast.makeText(context, "Airline not found", Toast.LENGTH_LONG).show();
					value = "";
					airlineCode = "";
				}
				database.closeAll();
        	}
        	else
        	{
        		value = "";
        	}
        	//save default airline code
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// The code is written before the change listener is asked, so "ars" is updated even if
			// the listener rejects the value. It is empty when the input was too short or
			// unmatched.
			SharedPreferences.Editor prefsEditor = preferences.edit();
			prefsEditor.putString("ars", airlineCode);
			prefsEditor.commit();    
	        // setText stores the value only when the listener accepts it; an empty string is
	        // stored as well.
	        if ( callChangeListener(value) )
	        {
	            setText(value);
	        }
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
	 * Cursor adapter that queries airlines as the user types; it keeps its own database open while
	 * its dialog is shown.
	 */
	public class AirlineSuggestionAdapter extends SimpleCursorAdapter
	{
		/**
		 * Opened in the constructor and closed by the enclosing preference's onDialogClosed;
		 * performFiltering uses it for every query.
		 */
		RosterDatabaseAdapter database;
		
		public AirlineSuggestionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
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
		                // changeCursor swaps in the new cursor and closes the previous one. A null
		                // value, as from an empty constraint, empties the list.
		                changeCursor((Cursor)results.values);
		                // With no rows the data set is invalidated, so the dropdown shows nothing.
		                if ( results.count > 0 )
		                	notifyDataSetChanged();
		                else
		                	notifyDataSetInvalidated();
		            }
		        	
		            @Override
		            protected FilterResults performFiltering(CharSequence constraint) {
		            	// Runs on the filter's worker thread. A null or empty constraint leaves
		            	// count at 0 and values null.
		            	FilterResults results = new FilterResults();
		            	Cursor cur = null;
		                if (constraint != null && constraint.length() > 0)
		                {
		                	// Quotes are escaped because the typed text is spliced straight into
		                	// the SQL string.
		                	String escaped = RosterDatabaseAdapter.escapeQuotes(constraint);
		                	// Only airlines with both codes set are offered. A row matches when
		                	// its name starts with the text or when either code equals the text in
		                	// upper case, so typing "ba" also matches the code "BA".
		                	String sql = "SELECT _id, " +
		                			"(name||' ('||iata||'-'||icao||')') AS name_code, name, iata, icao " +
		                			"FROM airline " +
		                			"WHERE " +
		                			"iata IS NOT NULL AND iata!='' " +
		                			"AND icao IS NOT NULL AND icao!='' " +
		                			"AND (name LIKE '"+escaped+"%' " +
		                			"OR iata=UPPER('"+escaped+"') " +
		                			"OR icao=UPPER('"+escaped+"')) " +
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
