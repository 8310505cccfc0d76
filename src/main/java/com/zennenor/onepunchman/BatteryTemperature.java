/*
 * Forwards battery readings to Unity: while enabled it listens for ACTION_BATTERY_CHANGED
 * broadcasts and turns each one into a JSON message sent through MoyoGame's sdkMessageCenter on
 * the system.battery channel.
 */
package com.zennenor.onepunchman;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.json.JSONObject;

public class BatteryTemperature extends BroadcastReceiver {
    private Activity activity;
    public BatteryTemperature(Activity _activity){
        activity=_activity;
    }
    private boolean enabled=false;
    /**
     * Ignoring repeat calls keeps registration and unregistration paired, since unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    public void setEnable(boolean enable){
        if(enable==enabled)
            return;
        enabled=enable;
        if(enable) {
            activity.registerReceiver(this, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
        }else{
            activity.unregisterReceiver(this);
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            JSONObject data=new JSONObject();

            // Temperature arrives in tenths of a degree and voltage in millivolts, so 315 becomes
            // 31.5 and 4200 becomes 4.2; missing extras give 0, or -1 for health and status.
            data.put("temperature",((float)intent.getIntExtra("temperature",0) / 10));
            data.put("voltage",((float)intent.getIntExtra("voltage",0) / 1000));
            data.put("health",intent.getIntExtra("health",-1));
            data.put("status",intent.getIntExtra("status",-1));
            Log.i("battery",data.toString(4));
            MoyoGame.getInstance().sdkMessageCenter.sendMessageToUnity("system.battery", data);//分发消息消息给unity
        }catch(Exception e) {
            Log.e("battery", e.toString());
        }
    }

}
