/*
 * Declares one callback that receives its parameters as a JSON object.
 */
package com.zennenor.onepunchman;

import org.json.JSONObject;

public interface ISDKMethod
{
    void run(JSONObject params);
}
