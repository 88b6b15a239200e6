/*
 * Lists SearchFilterListItem entries as checkbox rows and builds the encoded OR query of the
 * checked titles that the search loader uses. The check state lives in the items, which both the
 * checkbox clicks here and the dialog's row clicks change.
 */
package com.fenvozo.scadamessupport.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SearchFilterDialogListAdapter extends ArrayAdapter<SearchFilterListItem> {
    private final LayoutInflater mInflater;
		
	public SearchFilterDialogListAdapter(Context context, List<SearchFilterListItem> list) {
	    	super(context, R.layout.activity_search_filter_dialog_list_row);
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        setData(list);
	    }
	 
    
    /**
     * Clears the list first, so a null list leaves the adapter empty.
     */
    private void setData(List<SearchFilterListItem> data) {
        clear();
        if (data != null) {
            for (SearchFilterListItem appEntry : data) {
                add(appEntry);
            }
        }
    }
    
    /**
     * For example, with A and C checked the loop builds ` OR "A" OR "C"`. Cutting off four
     * characters leaves `"A" OR "C"`, which encodes to %22A%22+OR+%22C%22.
     */
    public String getSearchFilterURLString(){
    	String aString = "";
    	String encodedURL = "";
    	for(int i=0;i<this.getCount();i++){
    		SearchFilterListItem s = getItem(i);
    		if(s.isChecked()){
    			aString+=" OR \""+s.getTitle()+"\"";
    		}
    	}
    	try {
			// drop the leading " OR "; nothing is left when no filter is checked
			encodedURL = URLEncoder.encode(aString.substring(Math.min(4, aString.length())), "utf-8");
		} catch (UnsupportedEncodingException e) {
			// On this exception the method returns the empty string.
			e.printStackTrace();
		}
    	return encodedURL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A recycled row view is reused, so every field below is set again for the current item.
        if (convertView == null) {
            view = mInflater.inflate(
                    R.layout.activity_search_filter_dialog_list_row, parent, false);
        } else {
            view = convertView;
        }

        final SearchFilterListItem item = getItem(position);
        final CheckBox checkBox = ((CheckBox)view.findViewById(R.id.search_filter_checkbox));
        checkBox.setText(item.getTitle());
        // The listener is replaced on each bind, so a recycled checkbox toggles the item for its
        // current position and not an earlier one.
        checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				item.toggleChecked();
			}
		});
        // setChecked does not fire the click listener, so showing the state does not flip it.
        checkBox.setChecked(item.isChecked());
        if(!CaseManagerHelper.isUserInSupport()){
        	checkBox.setEnabled(false);
        }
        return view;
    }
}
