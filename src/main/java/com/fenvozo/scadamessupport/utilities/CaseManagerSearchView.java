/*
 * Extends the ActionBarSherlock SearchView so the query text survives collapsing and re-expanding
 * the action view. Its factory methods add a search item to a menu with this view attached. The
 * saved text starts as the predefined filter, or empty, and is put back into the field each time
 * the view expands.
 */
package com.fenvozo.scadamessupport.utilities;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.fenvozo.scadamessupport.R;

public class CaseManagerSearchView extends SearchView
{
    String savedSearchTextString;
    
    public CaseManagerSearchView(Context context, String predefinedFilter)
    {
        super(context);
        savedSearchTextString = predefinedFilter;
    }
    
    public CaseManagerSearchView(Context context)
    {
        super(context);
        savedSearchTextString = "";
    }
    
    @Override
    public void onActionViewCollapsed()
    {
        // Only a non-empty query replaces the saved text. Typing "pump" and collapsing saves
        // "pump", while clearing the field and collapsing keeps "pump".
        if (!TextUtils.isEmpty(this.getQuery()))
            savedSearchTextString = this.getQuery().toString();
        super.onActionViewCollapsed();
    }
    
    @Override
    public void onActionViewExpanded()
    {
        super.onActionViewExpanded();
        // Passing false restores the text without submitting it to the query listener.
        this.setQuery(savedSearchTextString, false);
    }
    
    public static MenuItem createSearchView(Context themedContext, OnQueryTextListener listerner, Menu menu, String predefinedFilter)
    {
        return createSearchView(themedContext, listerner, menu, predefinedFilter, "");
    }
    
    public static MenuItem createSearchView(Context themedContext, OnQueryTextListener listerner, Menu menu, String predefinedFilter, String hint)
    {
        CaseManagerSearchView mSearchView = new CaseManagerSearchView(themedContext, predefinedFilter);
        mSearchView.setQueryHint(Html.fromHtml(hint));
        mSearchView.setOnQueryTextListener(listerner);
        
        MenuItem searchMenu = menu.add("Search");
        searchMenu.setIcon(R.drawable.ic_search)
        .setActionView(mSearchView)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return searchMenu;
    }
}
