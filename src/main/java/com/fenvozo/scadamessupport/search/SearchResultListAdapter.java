/*
 * Turns search result items into two-line list rows showing title and source, and highlights the
 * row whose URL equals the value last stored under the search-type key. setData refills the
 * adapter and rereads that value, so the highlight moves only when setData runs again.
 */
package com.fenvozo.scadamessupport.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.scadamessupport.GlobalDefinitions;
import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

import java.util.List;

public class SearchResultListAdapter extends ArrayAdapter<SearchResultListItem> {
	
	private final LayoutInflater mInflater;
	
	private String sourceSelection;
	
	private Context mContext;

	public SearchResultListAdapter(Context context) {
		super(context, R.layout.activity_search_result_list_row);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	public void setData(List<SearchResultListItem> data, ListView lv) {
		// Stops each clear and add from sending its own change notice; the single
		// notifyDataSetChanged at the end also turns automatic notification back on. A null list
		// leaves the adapter empty.
		setNotifyOnChange(false);
		clear();
		if (data != null) {
			for (SearchResultListItem appEntry : data) {
				add(appEntry);
			}
		}
		sourceSelection = CaseManagerHelper.getLastValueOfColumn(mContext, GlobalDefinitions.BUNDLE_KEY_SEARCHTYPE, "");
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Check to reuse view
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.activity_search_result_list_row, parent, false);
		} 

		// Set Title
		SearchResultListItem item = getItem(position);		
		((TextView) v.findViewById(R.id.search_view_row_title)).setText(item.getTitle());
		
		// Set Source
		((TextView) v.findViewById(R.id.search_view_row_subtitle)).setText(item.getSource());	
		
		// Set Background here
		if (!TextUtils.isEmpty(sourceSelection)){
			// With no stored selection the background is left alone, so a recycled row keeps the
			// colour it last had.
			if(TextUtils.equals(sourceSelection, item.getUrl())){
				v.setBackgroundColor(mContext.getResources().getColor(R.color.schneider_blue_sky));
			}else{
				v.setBackgroundColor(mContext.getResources().getColor(R.color.clear));
			}
		}
		
		
		
		return v;
	}
}
