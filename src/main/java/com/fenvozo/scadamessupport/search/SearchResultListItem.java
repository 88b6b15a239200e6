/*
 * Holds one search hit's URL, title and source, and can travel in Bundles and Intents as a
 * Parcelable.
 */
package com.fenvozo.scadamessupport.search;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchResultListItem implements Parcelable {
    String urlString;
    String titleString;
    String sourceString;

    /**
     * Argument order is URL, title, source; SearchItemLoader passes path, title and source in that
     * order.
     */
    public SearchResultListItem(String urlString,String titleString,String sourceString ) {
    	this.urlString = urlString;
    	this.titleString = titleString;
    	this.sourceString = sourceString;
    }

    public String getUrl(){
    	return urlString;
    }

    public String getTitle(){
    	return titleString;
    }
    
    public String getSource(){
    	return sourceString;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in the private Parcel constructor, because fields
		// are read back by position.
		dest.writeString(urlString);
		dest.writeString(titleString);
		dest.writeString(sourceString);
		
	}
	
	/**
	 * Android looks up this static CREATOR field to rebuild items from a Parcel.
	 */
	public static final Parcelable.Creator<SearchResultListItem> CREATOR
	        = new Parcelable.Creator<SearchResultListItem>() {
		@Override
		public SearchResultListItem createFromParcel(Parcel in) {
		    return new SearchResultListItem(in);
		}
		
		@Override
		public SearchResultListItem[] newArray(int size) {
		    return new SearchResultListItem[size];
		}
	};
	
	private SearchResultListItem(Parcel in) {
		urlString     = in.readString();
		titleString = in.readString();
		sourceString    = in.readString();
	}
    
    
}
