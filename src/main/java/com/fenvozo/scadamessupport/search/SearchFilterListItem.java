/*
 * A search filter entry with a title and a check flag. Users in support get the flag they toggle,
 * while others get a value fixed at construction.
 */
package com.fenvozo.scadamessupport.search;

import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

public class SearchFilterListItem{
    String mTitle;
    boolean mChecked;
    boolean mIsCheckedIfNotInSupport;

    
    public SearchFilterListItem(String title, boolean isCheckedIfNotInSupport) {
    	mTitle = title;
    	mChecked = true;
    	mIsCheckedIfNotInSupport = isCheckedIfNotInSupport;
    }
    
    public SearchFilterListItem(String title) {
    	mTitle = title;
    	mChecked = true;
    	mIsCheckedIfNotInSupport = false;
    }
    
    public String getTitle() {
        return mTitle;
    }
    public void toggleChecked(){
    	mChecked = !mChecked;
    }
    
    public boolean isChecked(){
    	// For users outside support, toggling never changes the result.
    	return CaseManagerHelper.isUserInSupport()?mChecked:mIsCheckedIfNotInSupport;
    }
}
