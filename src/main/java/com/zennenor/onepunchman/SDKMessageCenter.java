/*
 * Carries JSON messages between Java and Unity in one envelope, {"method": name, "params":
 * object}. Incoming text from Unity is parsed and handed to the ISDKMethod subscribed under that
 * method name; outgoing calls wrap their params the same way and deliver the string to the Unity
 * GameObject and method named by the two constants. MoyoGame reaches it through getInstance, so
 * handlers must be subscribed on that shared instance before Unity sends to them.
 */
package com.zennenor.onepunchman;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中心<br/>
 * 负责在Java和Unity之间传递消息
 */
public class SDKMessageCenter {
	public final String logTag = "SDKMessageCenter.java";
	private static SDKMessageCenter instance = null;
	public final String unityObjectName = "SDKMessageCenter_Object";
	public final String unityMethodName = "ReceiveMessageFromLocal";

	private boolean logVerbose = false;
	
	/**
	 * One handler per method name; subscribing the same name again replaces the previous handler.
	 */
	private HashMap<String, ISDKMethod> listeners = new HashMap<String, ISDKMethod>();
	
	public static SDKMessageCenter getInstance() {
		if ( instance == null ) {
			instance = new SDKMessageCenter();
		}
		return instance;
	}
	
	public SDKMessageCenter() {
	}
	
	public void subscribe(String method, ISDKMethod listener) {
		this.listeners.put(method, listener);
	}
	
	public void unsubscribe(String method) {
		this.listeners.remove(method);
	}

	public void onReceiveMessageFromUnity(String message) {
		if ( this.logVerbose ) {
			Log.d(this.logTag, "receiveMessageFromUnity "+message);
		}
		
		try {			
			JSONObject json = new JSONObject(message);
			// A missing method becomes an empty string and a missing or non-object params becomes
			// null, so {"method":"x"} runs the x handler with null params; malformed JSON is
			// logged and dropped.
			String method = json.optString("method");
			JSONObject params = json.optJSONObject("params");
			this.dispatchMessage(method, params);
		} catch (JSONException e) {
			Log.e(this.logTag, e.toString());
		}
	}

	/** 给Unity发消息 */
	public void sendMessageToUnity(String method, JSONObject params) {
		String message = null;
		try {
			JSONObject json = new JSONObject();
			json.put("method", method);
			json.put("params", params);
			message = json.toString();
		} catch (JSONException e) {
			Log.e(this.logTag, e.toString());
			return;
		}
		if ( this.logVerbose ) {
			Log.d(this.logTag, "sendMessageToUnity "+message);
		}
		// Unity finds the target by GameObject name, so the scene needs an object called
		// SDKMessageCenter_Object with a ReceiveMessageFromLocal method that takes the string.
		UnityPlayer.UnitySendMessage(this.unityObjectName, this.unityMethodName, message);
	}
	
	protected void dispatchMessage(String method, JSONObject params) {
		ISDKMethod methodHandler = this.listeners.get(method);
		if ( methodHandler == null) {
			Log.e(this.logTag, "unhandled message from unity:"+method);
			return;
		}
		
		// Handler exceptions are logged here so they don't escape into the UI-thread Runnable that
		// MoyoGame posts.
		try {
			methodHandler.run(params);
		} catch(Exception e) {
			Log.e(this.logTag, "failed run method: "+method+" "+e.toString());
		}
	}
}
