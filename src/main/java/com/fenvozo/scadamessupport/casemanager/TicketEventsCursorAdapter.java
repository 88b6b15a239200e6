/*
 * Adapts a cursor of ticket events into list rows showing the sender, a snippet, the date, a read
 * marker and a type icon, with a checkbox column shown only in editing mode. Checkbox state lives
 * in a per-row list of flags indexed by cursor position. swapCursor resets the flags to false,
 * getView grows them and records checkbox clicks, toggleMarkAll sets them all, and
 * getCheckedTicketEvents walks the cursor to collect the IDs of flagged rows. getView moves the
 * shared cursor to the row, wires the checkbox, calls bindView, then highlights the row whose ID
 * matches the stored selection.
 */
package com.fenvozo.scadamessupport.casemanager;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.data.TicketEvents;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

import java.util.ArrayList;

public class TicketEventsCursorAdapter extends CursorAdapter {

	private static final String TAG = "TicketEventsCusorAdapter";

	private final LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Kept alongside the superclass cursor so getView and getCheckedTicketEvents can move it;
	 * swapCursor keeps the two in step.
	 */
	private Cursor mCursor;

	/**
	 * Positions refer to the current cursor, which is why swapCursor clears the list on every
	 * swap.
	 */
	private ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();

	private boolean editingMode;
	
	/**
	 * Set on each swap from CaseManagerHelper.getLastValueOfColumn; when null or empty, no row is
	 * highlighted.
	 */
	private String ticketEventIdSelection;

	public TicketEventsCursorAdapter(Context context, Cursor c) {
		super(context, c);

		mInflater = LayoutInflater.from(context);
		mContext = context;
		mCursor = c;

		editingMode = false;
	}

	public void setEditingMode(boolean shouldEnable) {
		editingMode = shouldEnable;
	}
	
	public ArrayList<String> getCheckedTicketEvents(){
		
		ArrayList<String> selectedEventIds = new ArrayList<String>();
		// Saves the position getView relies on and restores it after the walk. Example: with the
		// cursor at row 3 and flags [false, true, false, true], the IDs of rows 1 and 3 are
		// returned and the cursor is back at row 3. An empty cursor returns an empty list.
		int i = mCursor.getPosition();
		mCursor.moveToFirst();
		for (int j = 0; j < mCursor.getCount(); j++) {
			// itemChecked holds one entry per row in row order, up to the last row given a flag;
			// rows past it are unchecked.
			if (j < itemChecked.size() && itemChecked.get(j)){
				selectedEventIds.add(mCursor.getString(mCursor.getColumnIndex(TicketEvents.TICKETEVENT_ID)));
				Log.i(TAG, "added this " + mCursor.getString(mCursor.getColumnIndex(TicketEvents.TICKETEVENT_ID)));
			}
			mCursor.move(1);
		}

		mCursor.moveToPosition(i);
		return selectedEventIds;		
	}
	
	/**
	 * Only the flags change; visible checkboxes show the new state when their rows are next bound
	 * through getView. Rows without a flag yet get one.
	 */
	public void toggleMarkAll(boolean isChecked){
		
		// getCount is the current cursor's row count, so this loop sets a flag for every row.
		for (int i = 0; i < getCount(); i++) {
			if (i < itemChecked.size()) {
				itemChecked.set(i, isChecked);
			} else {
				itemChecked.add(isChecked);
			}
		}		
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		FrameLayout fLayout = (FrameLayout) view.findViewById(R.id.activity_ticket_event_view_row_edit_checkbox_layout);
		fLayout.setVisibility(editingMode ? View.VISIBLE : View.GONE);

		TextView title = (TextView) view.findViewById(R.id.activity_ticket_event_view_row_title);
		CaseManagerHelper.FillTextView(title, cursor.getString(cursor.getColumnIndex(TicketEvents.TICKETEVENT_FROM)), "Blank");

		if (editingMode) {
			// get(position) needs a flag for this row; getView adds one before calling bindView.
			boolean isChecked = itemChecked.get(cursor.getPosition());
			Log.d(TAG, "Row: " + cursor.getPosition() + " isChecked: " + isChecked);
		}

		TextView subtitle = (TextView) view.findViewById(R.id.activity_ticket_event_view_row_subtitle);
		CaseManagerHelper.FillTextView(subtitle, cursor.getString(cursor.getColumnIndex(TicketEvents.TICKETEVENT_SNIPPET)), "");

		String snippetString = cursor.getString(cursor.getColumnIndex(TicketEvents.TICKETEVENT_SNIPPET));
		// A null snippet hands the event ID and the subtitle view to
		// CaseManagerHelper.downloadAndUpdateSnippetForTicketEvent to fill in; otherwise the
		// stored snippet is shown directly.
		if (snippetString == null){
			Log.d(TAG, "Downloading snippet...");
			CaseManagerHelper.downloadAndUpdateSnippetForTicketEvent(context, cursor.getString(cursor.getColumnIndex(TicketEvents.TICKETEVENT_ID)), (TextView) view.findViewById(R.id.activity_ticket_event_view_row_subtitle));
		} else{
			CaseManagerHelper.FillTextView(subtitle, cursor.getString(cursor.getColumnIndex(TicketEvents.TICKETEVENT_SNIPPET)), "");
		}
		
		String dtString = cursor.getString(cursor.getColumnIndex(TicketEvents.TICKETEVENT_CREATEDATE));
        if (dtString!= null && !TextUtils.isEmpty(dtString)) {
			TextView date = (TextView) view.findViewById(R.id.activity_ticket_event_view_date);
			date.setText(CaseManagerHelper.formatDate(context, dtString));
        } else {
			// A recycled row does not keep the date of the event it showed before
			((TextView) view.findViewById(R.id.activity_ticket_event_view_date)).setText("");
        }
		
		String isReadStatus = cursor.getString(cursor.getColumnIndex(TicketEvents.TICKETEVENT_ISREAD));
		// INVISIBLE keeps the marker's space in the layout, so read and unread rows line up.
		view.findViewById(R.id.activity_ticket_event_view_row_isread).setVisibility(TicketEvents.ISREAD(isReadStatus) ? View.INVISIBLE : View.VISIBLE);
		
		ImageView type = (ImageView) view.findViewById(R.id.activity_ticket_event_view_type_icon);
		int eventType = cursor.getInt(cursor.getColumnIndex(TicketEvents.TICKETEVENT_COMMUNICATIONTYPE));
		
		// Pick the row icon from the communication type code
		switch (eventType){
		case 1:
		case 2:
		case 5:
		case 6:
			type.setImageResource(R.drawable.ic_green_handset);
			break;
		case 3:
		case 4:
		case 11:
			type.setImageResource(R.drawable.ic_green_mail);
			break;
		case 7:
		case 9:
			type.setImageResource(R.drawable.ic_green_screen);
			break;
		case 8:
			type.setImageResource(R.drawable.ic_green_note);
			break;
		case 12:
		case 13:
			type.setImageResource(R.drawable.ic_green_mobile);
			break;
		// Codes not listed above, such as 10, get the unknown icon.
		default:
			type.setImageResource(R.drawable.ic_green_unknown);
			break;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Passing false keeps the row unattached; the list adds it itself and the parent only
		// supplies layout parameters.
		View view = mInflater.inflate(R.layout.activity_case_manager_ticket_event_view_list_row, parent, false);
		return view;
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		super.swapCursor(newCursor);

		mCursor = newCursor;

		// super.swapCursor runs first so getCount counts the new cursor; a 4-row cursor yields
		// four false flags.
		itemChecked.clear();
		for (int i = 0; i < getCount(); i++)
			itemChecked.add(i, false);
		
		ticketEventIdSelection = CaseManagerHelper.getLastValueOfColumn(mContext, TicketEvents.TICKETEVENT_ID, "");
		
		// Rebinds the visible rows so checkboxes and the highlight match the reset flags and the
		// new selection.
		notifyDataSetChanged();
		return mCursor;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// mDataValid is the superclass's flag for holding a usable cursor.
		if (mDataValid) {
			View v;
			if (convertView == null) {
				v = newView(mContext, mCursor, parent);
			} else {
				v = convertView;
			}

			if (mCursor != null) {
				// bindView and the highlight check below read whatever row the shared cursor is
				// on, so it must be on this one first.
				if (!mCursor.moveToPosition(position)) {
					throw new IllegalStateException("couldn't move cursor to position " + position);
				}

				CheckBox cBox = (CheckBox) v.findViewById(R.id.activity_ticket_event_view_row_edit_checkbox);
				// Set on every call because a recycled row may carry a listener for an earlier
				// position; the final position is captured so a click stores the box's new state
				// in this row's flag.
				cBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						CheckBox cb = (CheckBox) v.findViewById(R.id.activity_ticket_event_view_row_edit_checkbox);
						if (cb.isChecked()) {
							itemChecked.set(position, true);
						}
						else if (!cb.isChecked()) {
							itemChecked.set(position, false);
						}
					}
				});
			
				// Grows the list up to this row when it is reached before swapCursor has sized it,
				// such as for the cursor given to the constructor.
				while (itemChecked.size() <= position){
					itemChecked.add(false);
				}
				// After the loop above the list always has more than position entries, so this
				// test always passes.
				if (itemChecked.size() > 0){
					cBox.setChecked(itemChecked.get(position));
				}

				// Runs after setChecked, so bindView's editing-mode read finds the flag already
				// present.
				bindView(v, mContext, mCursor);

				// Highlight the last selected event when not editing
				if (!editingMode && !TextUtils.isEmpty(ticketEventIdSelection) && TextUtils.equals(ticketEventIdSelection, mCursor.getString(mCursor.getColumnIndex(TicketEvents.TICKETEVENT_ID)))){
					v.setBackgroundColor(mContext.getResources().getColor(R.color.schneider_blue_sky));
				} else{
					v.setBackgroundColor(mContext.getResources().getColor(R.color.clear));
				}
			}
			return v;
		} else {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}
	}
}
