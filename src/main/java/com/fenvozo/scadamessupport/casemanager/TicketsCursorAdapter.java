/*
 * Binds ticket rows from a cursor into list rows, showing the case number, subject, unread count
 * and a closed marker. A tap on a row's detail icon opens that ticket's details. getView stands in
 * for the CursorAdapter default so it can also tint the row whose ticket id equals
 * ticketIdSelection, which swapCursor reloads through CaseManagerHelper whenever a new cursor
 * arrives. bindView copies every projection column of the row into a map, and the click listener
 * uses that map either to start TicketDetailViewActivity on phones or to show a dialog on tablets.
 */
package com.fenvozo.scadamessupport.casemanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.data.Tickets;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TicketsCursorAdapter extends CursorAdapter {
	private final LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Fixed at construction; picks the dialog path (true) or the activity path (false) when the
	 * detail icon is tapped.
	 */
	private boolean mIsTablet;

	private Cursor mCursor;
	/**
	 * Set only in swapCursor; an empty or null value means no row is highlighted.
	 */
	private String ticketIdSelection;
	
	public TicketsCursorAdapter(Context context, Cursor c, boolean isTablet) {
		super(context, c);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mCursor = c;
		mIsTablet = isTablet;
	}
	
	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		TextView tv = (TextView) view.findViewById(R.id.activity_ticket_view_row_title);
		// The row title is the ticket id with a prefix, e.g. ticket id 1234 shows "CSR1234".
		tv.setText("CSR" + cursor.getString(cursor.getColumnIndex(Tickets.TICKET_ID)));
		
		/* Subject */
		TextView tvSubject = (TextView) view.findViewById(R.id.activity_ticket_view_row_subtitle);
		CaseManagerHelper.FillTextView(tvSubject, cursor.getString(cursor.getColumnIndex(Tickets.TICKET_SUBJECT)), "(No Subject)");
		
		/* Unread Message */
		int unreads = cursor.getInt(cursor.getColumnIndex(Tickets.TICKET_AGG_UNREADEVENTS));
		// A count of zero hides both the marker and the badge; any other count shows both, e.g. 3
		// shows "3". Both branches set visibility because rows are recycled and would otherwise
		// keep an earlier row's state.
		if ( unreads == 0 ) {
			view.findViewById(R.id.activity_ticket_view_row_isread).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.activity_ticket_view_row_unread).setVisibility(View.INVISIBLE);
		} else {
			view.findViewById(R.id.activity_ticket_view_row_isread).setVisibility(View.VISIBLE);
			TextView tvUnreads = (TextView) view.findViewById(R.id.activity_ticket_view_row_unread);
			tvUnreads.setVisibility(View.VISIBLE);
			tvUnreads.setText(String.valueOf(unreads));
		}
		
		/*Closed Case */
		String s = cursor.getString(cursor.getColumnIndex(Tickets.TICKET_STATUS));
		// A null or empty status hides the closed marker, so a recycled row does not keep it.
		if ( !TextUtils.isEmpty(s) ) {
			// Matched ignoring case, so "Closed" or "CLOSED" shows the marker and any other
			// status, e.g. "Open", hides it.
			view.findViewById(R.id.activity_ticket_view_row_closed).setVisibility(s.equalsIgnoreCase("closed") ? View.VISIBLE : View.INVISIBLE);
		} else {
			view.findViewById(R.id.activity_ticket_view_row_closed).setVisibility(View.INVISIBLE);
		}

		// The values are copied now because the same cursor is moved to other rows by later binds
		// and by getView, so at click time it would no longer point at this row.
		final Set<String> keysSet = Tickets.getProjectionMap().keySet();
		final Map<String,String> valueMap = new HashMap<String,String>();
		for ( final String key: keysSet ) {
			valueMap.put(key, cursor.getString(cursor.getColumnIndex(key)));
		}

		ImageView details = (ImageView) view.findViewById(R.id.activity_ticket_view_row_detail);
		details.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(context, R.animator.image_click));

				// The phone path passes every copied value as a string extra keyed by its column
				// name.
				if ( mIsTablet == false ) {
					Intent intent = new Intent(context, TicketDetailViewActivity.class);

					for ( String key: keysSet ) {
						intent.putExtra(key, valueMap.get(key));
					}

					context.startActivity(intent);
				} else {
					buildDetailsViewDialog( context, valueMap);

				}
			}
		});
	} 

	/**
	 * Fills the ticket detail layout from the copied values, passing "Blank" as the fallback text
	 * for each field; the create date goes through formatDateTime first. The dialog is not
	 * cancelable, so only the OK button closes it.
	 */
	private void buildDetailsViewDialog( final Context context, final Map<String,String> valueMap) {
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);

		View promptView = layoutInflater.inflate(R.layout.activity_case_manager_ticket_detail_view, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( mContext );

		alertDialogBuilder.setView(promptView);

		CaseManagerHelper.FillTextView( (TextView)promptView.findViewById(R.id.case_manager_ticket_detail_view_contact),valueMap.get(Tickets.TICKET_CONTACTNAME), "Blank");

		CaseManagerHelper.FillTextView( (TextView)promptView.findViewById(R.id.case_manager_ticket_detail_view_site),valueMap.get(Tickets.TICKET_SITEID), "Blank");

		CaseManagerHelper.FillTextView( (TextView)promptView.findViewById(R.id.case_manager_ticket_detail_view_phone),valueMap.get(Tickets.TICKET_PHONE), "Blank");

		CaseManagerHelper.FillTextView( (TextView)promptView.findViewById(R.id.case_manager_ticket_detail_view_email),valueMap.get(Tickets.TICKET_EMAIL), "Blank");

		CaseManagerHelper.FillTextView( (TextView)promptView.findViewById(R.id.case_manager_ticket_detail_view_product),valueMap.get(Tickets.TICKET_PRODUCT), "Blank");

		CaseManagerHelper.FillTextView( (TextView)promptView.findViewById(R.id.case_manager_ticket_detail_view_version),valueMap.get(Tickets.TICKET_VERSION), "Blank");

		CaseManagerHelper.FillTextView( (TextView)promptView.findViewById(R.id.case_manager_ticket_detail_view_date), CaseManagerHelper.formatDateTime(context, valueMap.get(Tickets.TICKET_CREATEDATE)), "Blank");

		CaseManagerHelper.FillTextView( (TextView)promptView.findViewById(R.id.case_manager_ticket_detail_view_owner),valueMap.get(Tickets.TICKET_CASEOWNER), "Blank");

		CaseManagerHelper.FillTextView( (TextView)promptView.findViewById(R.id.case_manager_ticket_detail_view_status),valueMap.get(Tickets.TICKET_STATUS), "Blank");

		CaseManagerHelper.FillTextView( (TextView)promptView.findViewById(R.id.case_manager_ticket_detail_view_subject),valueMap.get(Tickets.TICKET_SUBJECT), "Blank");


		alertDialogBuilder.setCancelable(false).setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int id) {
						dialog.dismiss();   	
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();

	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		super.swapCursor(newCursor);

		mCursor = newCursor;
		// Re-reads the stored ticket id on each swap with "" as the default, so a restarted load
		// also refreshes which row is highlighted.
		ticketIdSelection = CaseManagerHelper.getLastValueOfColumn(mContext, Tickets.TICKET_ID, "");

		notifyDataSetChanged();

		// This returns the new cursor, not the one super returned; callers in this document ignore
		// the value.
		return mCursor;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.activity_case_manager_ticket_view_list_row,parent, false);
		
		return view;
	}

	/**
	 * Follows the CursorAdapter flow of reuse-or-create, move the cursor, then bind, and adds the
	 * selection tint. It throws if the adapter's data is not valid or the cursor cannot reach the
	 * position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        View v;
        if (convertView == null) {
            v = newView(mContext, mCursor, parent);
        } else {
            v = convertView;
        }

        if ( mCursor != null ) {
	        if (!mCursor.moveToPosition(position)) {
	            throw new IllegalStateException("couldn't move cursor to position " + position);
	        }
	        bindView(v, mContext, mCursor);
			
			// Ids are compared as strings, so a match gets the highlight color. Every other row is
			// reset to clear because recycled views keep their old background.
			if ( !TextUtils.isEmpty(ticketIdSelection) && TextUtils.equals(ticketIdSelection, mCursor.getString(mCursor.getColumnIndex(Tickets.TICKET_ID)))) {
				v.setBackgroundColor(mContext.getResources().getColor(R.color.schneider_blue_sky));
			} else {
				v.setBackgroundColor(mContext.getResources().getColor(R.color.clear));
			}
			
		}

        return v;
		
	}
}
