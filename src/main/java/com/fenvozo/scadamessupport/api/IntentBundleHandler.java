/*
 * Contract for objects that merge, expose and clear a held Bundle.
 */
package com.fenvozo.scadamessupport.api;

import android.os.Bundle;

public interface IntentBundleHandler
{
    public void mergeBundle(Bundle inBundle);

    public Bundle getIntentBundle();

    public void clearIntentBundle();
}
