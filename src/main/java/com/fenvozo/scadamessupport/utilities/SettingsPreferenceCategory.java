/*
 * A PreferenceCategory that has only the context constructor and adds nothing, so it behaves
 * exactly like its parent.
 */
package com.fenvozo.scadamessupport.utilities;

import android.content.Context;
import android.preference.PreferenceCategory;

/**
 * A plain category that the simple settings screen adds as a blank header between its sections.
 */
public class SettingsPreferenceCategory extends PreferenceCategory {

	public SettingsPreferenceCategory(Context context) {
		super(context);
	}
}
