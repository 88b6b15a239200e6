/*
 * Carries one ticket event's text fields between components as a Parcelable. Details and modified
 * date can be changed after creation, so a fetched body can be cached on the same object. Read
 * status is kept as the raw string and turned into a boolean by TicketEvents.ISREAD. writeToParcel
 * and the private Parcel constructor must list the fields in the same order.
 */
package com.fenvozo.scadamessupport.casemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvozo.scadamessupport.data.TicketEvents;

public class TicketEventItem implements Parcelable{
		String ticketIdString;
		String eventIdString;
		String fromString;
		/**
		 * Holds the recipient; as a field it does not override Object.toString, and getToString
		 * returns it.
		 */
		String toString;
		String subjectString;
		String modifieddateString;
		String detailsString;
		/**
		 * Interpreted only through TicketEvents.ISREAD, in getIsReadBoolean.
		 */
		String isReadString;
		
		public TicketEventItem(String inputTicketId, String inputEventIdString, String inputFromString, String inputToString, String inputSubjectString, String inputModifieddateString, String inputDetailsString, String inputIsReadString) { 
			ticketIdString = inputTicketId;
			eventIdString = inputEventIdString;
			fromString = inputFromString;
			toString = inputToString;
			subjectString = inputSubjectString;
			modifieddateString = inputModifieddateString;
			detailsString = inputDetailsString;
			isReadString = inputIsReadString;
		}

		public String getTicketIdString(){
			return ticketIdString;
		}
		
		public String getEventIdString(){
			return eventIdString;
		}
		
		public String getFromString(){
			return fromString;
		}
		
		public String getToString(){
			return toString;
		}
		
		public String getSubjectString(){
			return subjectString;
		}
		
		public void setModifieddateString(String date){
			modifieddateString = date;
		}
		
		public String getModifieddateString(){
			return modifieddateString;
		}
		
		public String getDetailsString(){
			return detailsString;
		}
		
		public void setDetailsString(String details){
			detailsString = details;
		}
		
		public boolean getIsReadBoolean(){
			return TicketEvents.ISREAD(isReadString);
		}
		
		@Override
		public int describeContents() {
			// No file descriptors are written, so no content flags are reported.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Use the same order as the Parcel constructor
			dest.writeString(ticketIdString);
			dest.writeString(eventIdString);
			dest.writeString(fromString);
			dest.writeString(toString);
			dest.writeString(subjectString);
			dest.writeString(modifieddateString);
			dest.writeString(detailsString);
			dest.writeString(isReadString);
		}

		
		/**
		 * Lets the platform rebuild items from a Parcel through the private constructor.
		 */
		public static final Parcelable.Creator<TicketEventItem> CREATOR = new Parcelable.Creator<TicketEventItem>() {
			@Override
			public TicketEventItem createFromParcel(Parcel in) {
				return new TicketEventItem(in);
			}

			@Override
			public TicketEventItem[] newArray(int size) {
				return new TicketEventItem[size];
			}
		};
		
		/**
		 * Adding a field means adding a write above and a read here at the same position;
		 * otherwise every later field is read into the wrong slot.
		 */
		private TicketEventItem(Parcel in) {
			// Use the same order as defined in writeToParcel(...)
			ticketIdString = in.readString();
			eventIdString = in.readString();
			fromString = in.readString();
			toString = in.readString();
			subjectString = in.readString();
			modifieddateString = in.readString();
			detailsString = in.readString();
			isReadString = in.readString();
		}

}
