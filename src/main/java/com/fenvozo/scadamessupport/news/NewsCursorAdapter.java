/*
 * Binds news rows from a cursor: a title, a formatted publish date, and a thumbnail fetched by the
 * helper's image loader. swapCursor rereads the stored newsid each time new data arrives. getView
 * repeats the base adapter's bind flow and then paints the row with that newsid in the highlight
 * color and every other row clear.
 */
package com.fenvozo.scadamessupport.news;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvozo.scadamessupport.R;
import com.fenvozo.scadamessupport.data.News;
import com.fenvozo.scadamessupport.utilities.CaseManagerHelper;

/**
 * List adapter for news rows: title, publish date and thumbnail. Like TicketsCursorAdapter it
 * highlights the row whose newsid matches the last stored selection.
 */
public class NewsCursorAdapter extends CursorAdapter {
	private final LayoutInflater mInflater;
	private Context mContext;

	/**
	 * Kept alongside the base class's cursor because getView reads it directly; swapCursor keeps
	 * the two the same.
	 */
	private Cursor mCursor;
	/**
	 * Empty or null means no row is highlighted.
	 */
	private String newsIdSelection;
	
	public NewsCursorAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mCursor = c;
	}
	
	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		TextView tvTitle = (TextView) view.findViewById(R.id.news_view_row_title);
		CaseManagerHelper.FillTextView(tvTitle, cursor.getString(cursor.getColumnIndex(News.NEWS_TITLE)), "(No Title)");
		
		TextView tvDate = (TextView) view.findViewById(R.id.news_view_row_subtitle);
		String publishDate = cursor.getString(cursor.getColumnIndex(News.NEWS_PUBLISHDATE));
		// An empty or null publish date shows a blank subtitle instead of being formatted.
		tvDate.setText(TextUtils.isEmpty(publishDate) ? "" : CaseManagerHelper.formatDate(context, publishDate));
		
		// The loader reads the tag to find which URL to fetch, so the tag must be set before load().
		ImageView thumbnail = (ImageView) view.findViewById(R.id.news_view_row_thumbnail);
		thumbnail.setTag(CaseManagerHelper.getImageTagFactory().build(cursor.getString(cursor.getColumnIndex(News.NEWS_THUMBNAIL)), context));
		CaseManagerHelper.getImageManager(context).getLoader().load(thumbnail);
	} 

	/**
	 * Keeps mCursor in step with the base class and rereads the stored newsid.
	 */
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		super.swapCursor(newCursor);

		mCursor = newCursor;
		// Read on every swap, so a selection stored since the last load is highlighted once the
		// list redraws.
		newsIdSelection = CaseManagerHelper.getLastValueOfColumn(mContext, News.NEWS_ID, "");

		notifyDataSetChanged();

		return mCursor;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.activity_news_view_list_row, parent, false);
	}

	/**
	 * Same flow as CursorAdapter.getView, plus the selection background after binding.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        View v = (convertView == null) ? newView(mContext, mCursor, parent) : convertView;

        // The cursor must be moved before binding because bindView reads whatever row the cursor
        // is on.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindView(v, mContext, mCursor);

        // Both branches set a background because rows are recycled: a view that was highlighted
        // would keep the highlight color on another row unless it is cleared here.
        if ( !TextUtils.isEmpty(newsIdSelection) && TextUtils.equals(newsIdSelection, mCursor.getString(mCursor.getColumnIndex(News.NEWS_ID)))) {
        	v.setBackgroundColor(mContext.getResources().getColor(R.color.schneider_blue_sky));
        } else {
        	v.setBackgroundColor(mContext.getResources().getColor(R.color.clear));
        }

        return v;
	}
}
