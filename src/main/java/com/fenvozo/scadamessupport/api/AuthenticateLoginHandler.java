/*
 * Callback contract that receives the JSON response of a login authentication.
 */
package com.fenvozo.scadamessupport.api;

import org.json.JSONObject;

public interface AuthenticateLoginHandler
{
    void onAuthenticationResult(JSONObject response);
}
