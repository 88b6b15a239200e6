package com.fenvozo.scadamessupport.utilities;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

// Comparator for ordering JSON objects by their product name
public class JSONComparator implements Comparator<JSONObject> {

    @Override
    public int compare(JSONObject lhs, JSONObject rhs) {
        // An object without "ProductName" sorts as an empty name, before every named one.
        int compare = 0;
		try
		{
			String nameA = lhs.has("ProductName") ? lhs.getString("ProductName") : "";
			String nameB = rhs.has("ProductName") ? rhs.getString("ProductName") : "";
			// Case-sensitive: "b" sorts after "Z".
			compare = nameA.compareTo(nameB);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
        return compare;
    }
}
