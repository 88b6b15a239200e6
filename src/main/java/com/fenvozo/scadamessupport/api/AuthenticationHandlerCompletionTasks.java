/*
 * Callback pair that reports success or failure of an operation, with no payload.
 */
package com.fenvozo.scadamessupport.api;

public interface AuthenticationHandlerCompletionTasks
{
    void onSuccess();

    void onFailure();
}
