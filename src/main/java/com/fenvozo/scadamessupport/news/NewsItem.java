/*
 * Holds one news entry's five strings and makes them Parcelable, so an entry can travel inside an
 * Intent or Bundle. writeToParcel and the private Parcel constructor must handle the fields in the
 * same order, because a Parcel is read back strictly in the order it was written. CREATOR is what
 * Android calls to rebuild items from that data.
 */
package com.fenvozo.scadamessupport.news;

import android.os.Parcel;
import android.os.Parcelable;

public class NewsItem implements Parcelable{
		String idString;
		String titleString;
		String subTitleString;
		String thumbURLString;
		String contentString;
		
		public NewsItem(String inputIdString, String inputTitleString, String inputSubTitleString, String inputThumbURLString, String inputContentString) { 
			idString = inputIdString;
			titleString = inputTitleString;
			subTitleString = inputSubTitleString;
			thumbURLString = inputThumbURLString;
			contentString = inputContentString;
		}

		public String getIdString(){
			return idString;
		}
		
		public String getTitleString(){
			return titleString;
		}
		
		public String getSubTitleString(){
			return subTitleString;
		}
		
		public String getThumbURLString(){
			return thumbURLString;
		}
		
		public String getContentString(){
			return contentString;
		}
		
		@Override
		public int describeContents() {
			// Zero because only strings are written, with no file descriptors.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Use the same order as the Parcel constructor
			dest.writeString(idString);
			dest.writeString(titleString);
			dest.writeString(subTitleString);
			dest.writeString(thumbURLString);
			dest.writeString(contentString);
		}

		
		/**
		 * Android finds this field by its exact public static name CREATOR; renaming it breaks
		 * unparcelling.
		 */
		public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() {
			@Override
			public NewsItem createFromParcel(Parcel in) {
				return new NewsItem(in);
			}

			@Override
			public NewsItem[] newArray(int size) {
				return new NewsItem[size];
			}
		};
		
		private NewsItem(Parcel in) {
			// Use the same order as defined in writeToParcel(...)
			idString = in.readString();
			titleString = in.readString();
			subTitleString = in.readString();
			thumbURLString = in.readString();
			contentString = in.readString();
		}

}
