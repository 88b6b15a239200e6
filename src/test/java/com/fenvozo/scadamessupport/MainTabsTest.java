/*
 * Signs in and presses back on the tabs screen. It checks that an exit question appears, and that
 * its positive button leaves no activity on top once the host settles.
 */
package com.fenvozo.scadamessupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTabsTest extends AppTestCase {

	@Test
	public void backOnTheTabsAsksToExitAndYesEndsTheApp() {
		signInAlice();

		host.back();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to exit?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertNull(host.top());
	}
}
