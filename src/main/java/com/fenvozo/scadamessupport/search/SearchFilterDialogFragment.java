/*
 * Shows the search-filter checklist for SearchFragment and, when Done is pressed, sends a local
 * broadcast that the filters changed. A row tap flips the SearchFilterListItem itself, and that
 * item lives in the fragment's own adapter. The fragment's next loader therefore reads the new
 * choices through getSearchFilterURLString. The dialog must have its target fragment set to a
 * SearchFragment before it is shown.
 */
package com.fenvozo.scadamessupport.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.R;

public class SearchFilterDialogFragment extends SherlockDialogFragment {
    private static final String TAG             = "SearchFilterDialogFragment";
	/**
	 * The adapter is held statically and set by newInstance. A dialog the system makes anew takes
	 * the adapter of its target, the search fragment that showed it.
	 */
	private static SearchFilterDialogListAdapter listAdapter;
	
	/**
	 * The returned fragment carries no arguments, and the adapter is kept only in the static
	 * field.
	 */
	public static SearchFilterDialogFragment newInstance(
			SearchFilterDialogListAdapter mList) {
		SearchFilterDialogFragment frag = new SearchFilterDialogFragment();
		listAdapter = mList;
		return frag;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cast fails unless setTargetFragment was called with a SearchFragment, as
		// SearchFragment does before show.
		listAdapter = ((SearchFragment) getTargetFragment()).searchFilterDialogListAdapter;
		final Dialog dialog = new Dialog(getSherlockActivity());
		//setting custom layout to dialog
		dialog.setTitle("Filter Options");
		dialog.setContentView(R.layout.activity_search_filter_dialog_view);

		Button dialog_ok = (Button) dialog.findViewById(R.id.search_filter_btn_done);
        //adding buttonpositive listener
		dialog_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Counts any checked item through isChecked, so for users outside support only the
				// entries fixed as checked count.
				boolean isOK = false;
				for(int i=0;i<listAdapter.getCount();i++){
					SearchFilterListItem s = listAdapter.getItem(i);
					if(s.isChecked()){
						Log.i(TAG, "Checked: "+s.getTitle());
						isOK = true;
					}
				}
				// The alert's OK handler does nothing, so it only closes the alert and leaves the
				// filter dialog open for another choice.
				if(!isOK){
					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setMessage("Please select at least one search filter")
		        	   .setCancelable(false)
		        	   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        	       public void onClick(DialogInterface dialog, int id) {
		        	       }
		        	   });
		        	AlertDialog alert = builder.create();
		        	alert.show();
				}else{
					Log.i(TAG, "Search filter string should: " + listAdapter.getSearchFilterURLString());
					// The dialog is dismissed first, so it is gone while the listeners handle the
					// broadcast.
					dialog.dismiss();
					Intent intent = new Intent(GlobalDefinitions.NOTIFICATION_SEARCH_FILTER_CHANGED);
					// sendBroadcastSync runs SearchFragment's receiver before this returns, and
					// that receiver resubmits the current query. The receiver is registered only
					// while the fragment is resumed.
					LocalBroadcastManager.getInstance(getSherlockActivity()).sendBroadcastSync(intent);
				}
			} });
		
       //add custom view to dialog
        ListView dialog_ListView = (ListView) dialog.findViewById(R.id.search_filter_listview);
        dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View item,
					int position, long id) {
				// This changes only the stored flag; the checkbox shows it again the next time the
				// row is drawn.
				listAdapter.getItem(position).toggleChecked();
			}});
        dialog_ListView.setAdapter(listAdapter);
		return dialog;
		}
}
