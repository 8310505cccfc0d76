/*
 * Bridges a Unity game to Android services through one shared instance. TryInit or init stores the
 * host activity and builds the asset, screen, device, network, APK-info and battery-temperature
 * helpers; the other methods then read assets, install APKs, request permissions and forward
 * messages. Messages from Unity are moved onto the UI thread and passed to SDKMessageCenter, and
 * permission outcomes go back to Unity through the same center as JSON. After fini clears the
 * activity and asset manager, asset reads return null or false and Unity messages are ignored.
 */
package com.zennenor.onepunchman;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.zennenor.onepunchman.Network.NetworkTool;
import com.zennenor.onepunchman.notch.ScreenAdapter;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MoyoGame {
	public final String logTag = "MoyoGame";
	/**
	 * Shared instance created lazily by getInstance or TryInit; getInstance alone leaves every
	 * helper null until init runs.
	 */
	private static MoyoGame instance = null;
	public Activity activity = null;
	protected AssetManager assetManager = null;
	public SDKMessageCenter sdkMessageCenter = null;
	public ScreenAdapter screenAdapter = null;
	public DeviceTool deviceTool = null;
	public NetworkTool networkTool = null;
	/**
	 * Set by onResume and cleared by onPaused; it stays false until the host forwards its first
	 * resume, since nothing here listens to lifecycle events itself.
	 */
	private boolean running = false;

	private BatteryTemperature batteryTemperature;

	private ApkInfoTools apkInfoTools = null;

	public static MoyoGame getInstance() {
		if (instance == null) {
			instance = new MoyoGame();
		}
		return instance;
	}

	/**
	 * Stores the activity before onInit because every helper is built from it. onInit assigns its
	 * fields in order, so if a step throws or a class fails to load, the error is only logged:
	 * fields assigned earlier keep their values and later ones stay null.
	 */
	public void init(Activity activity) {
		this.activity = activity;
		try {
			onInit();
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		} catch (NoClassDefFoundError e) {
			Log.e(logTag, e.toString());
		}

		try {
			// Only checks the activity type; a ClassCastException logs a warning and the
			// initialization above is kept.
			UnityPlayerActivity unityActivity = (UnityPlayerActivity) activity;
		} catch (Exception e) {
			Log.w(logTag, "activity is not an UnityPlayerActivity");
		}
	}
	/**
	 * 实现游戏SDK的初始化. <br/>
	 * 需要游戏方的ActivityMain首先被启动，之后游戏方的ActivityMain调用这个方法完成 Dsdk对象的创建
	 */
	public static MoyoGame TryInit(Activity activity) {
		if (instance == null) {
			instance = new MoyoGame();
		}
		// Calling TryInit again reuses the same instance and rebuilds its helpers around the new
		// activity.
		instance.init(activity);
		return MoyoGame.instance;
	}
	void onInit() {
		assetManager = activity.getResources().getAssets();
		sdkMessageCenter = SDKMessageCenter.getInstance();
		screenAdapter = ScreenAdapter.createScreenAdapter(activity, logTag);
		deviceTool = new DeviceTool(activity);
		networkTool = new NetworkTool(activity, deviceTool);

		apkInfoTools = new ApkInfoTools(activity);
		batteryTemperature = new BatteryTemperature(activity);

		Log.i(logTag, "Dsdk init end!");
	}

	/**
	 * Leaves the shared instance and the other helpers in place; besides dropping the activity and
	 * assets it only turns the temperature monitor off.
	 */
	public void fini() {
		assetManager = null;
		activity = null;

		if (batteryTemperature != null) {
			batteryTemperature.setEnable(false);
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Decodes the whole asset as UTF-8; any read or decode failure yields null rather than an
	 * exception.
	 */
	public String readAssetsText(String fileName) {
		byte[] binary = readAssetsBinary(fileName);
		if (binary == null) {
			return null;
		}

		try {
			return new String(binary, "utf-8");
		} catch (Exception e) {
			Log.e(this.logTag, e.toString());
			return null;
		}
	}

	/**
	 * Returns the full asset contents, or null when no asset manager is set (before init or after
	 * fini), when the asset can't be opened, or when reading fails midway.
	 */
	public byte[] readAssetsBinary(String fileName) {
		if (assetManager == null) {
			return null;
		}

		try {
			InputStream is = assetManager.open(fileName);
			if (is != null) {
				byte[] buffer = null;

				try {
					// Reads until end of stream: available() and a single read may cover only part.
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] chunk = new byte[1024];
					int read;
					while ((read = is.read(chunk)) != -1) {
						out.write(chunk, 0, read);
					}
					buffer = out.toByteArray();
				} catch (Exception e) {
					Log.e(this.logTag, e.toString());
					buffer = null;
				}

				// Reached even after a failed read, so the stream is closed before null is
				// returned.
				is.close();
				return buffer;
			} else {
				Log.e(this.logTag, "Failed open file: " + fileName);
				return null;
			}
		} catch (Exception e) {
			Log.e(this.logTag, e.toString());
			return null;
		}
	}

	/**
	 * Copies an asset byte for byte to localFile, overwriting it. Returns true only when the copy
	 * loop finished; an open or write error is logged, both streams are still closed, and false is
	 * returned, which can leave a partially written file.
	 */
	public boolean extractFile(String assetFile, String localFile) {
		if (assetManager == null) {
			return false;
		}

		boolean result = false;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = assetManager.open(assetFile);
			if (is != null) {
				fos = new FileOutputStream(localFile);
				byte[] buffer = new byte[1024];
				// The loop stops at the first read of 0 or -1; with a non-empty buffer
				// InputStream.read returns 0 only for an empty buffer, so in practice it ends at
				// end of stream.
				int read = is.read(buffer);
				while (read > 0) {
					fos.write(buffer, 0, read);
					read = is.read(buffer);
				}

				result = true;
			} else {
				Log.e(this.logTag, "Failed open file: " + assetFile);
				return false;
			}
		} catch (Exception e) {
			Log.e(this.logTag, e.toString());
		}
		try {
			if (is != null) {
				is.close();
			}
		} catch (Exception e) {
			Log.e(this.logTag, e.toString());
		}
		try {
			if (fos != null) {
				fos.close();
			}
		} catch (Exception e) {
			Log.e(this.logTag, e.toString());
		}
		return result;
	}
	public FileExtractor createFileExtractor(String assetFile, String localFile){
		return new FileExtractor(assetManager, assetFile, localFile);
	}

	/**
	 * 从Unity收到消息<br/>
	 * 可能在非UI线程中调用
	 **/
	public void onReceiveMessageFromUnity(final String message) {
		// Returns at once after fini. The handler runs later on the UI thread, so this call is
		// asynchronous and any result must come back through SDKMessageCenter.
		if(activity == null){
			return;
		}
		Log.i(this.logTag, "receive message from unity: "+message);
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sdkMessageCenter.onReceiveMessageFromUnity(message);
			}
		});
	}


	/**
	 * Does nothing when the file is absent; otherwise opens the system package installer as a new
	 * task.
	 */
	public void InstallApk(String path) {
		File apkfile=new File(path);

		if (!apkfile.exists())
			return ;


		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(Build.VERSION.SDK_INT >= 24) {//判读版本是否在7.0以上
			Uri apkUri = FileProvider.getUriForFile(activity, "com.zennenor.onepunchman.fileprovider", apkfile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		}
		activity.startActivity(intent);
	}


	/**
	 * 系统权限申请结果回调，未使用XXPermission
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Every reply here goes to Unity under the method name OnPermissionOldDenied, whether
		// granted or not.
		if (permissions == null || grantResults == null)
			return ;
		boolean result = true;
		for (int grandResult : grantResults) {
			if (grandResult != PackageManager.PERMISSION_GRANTED) {
				result = false;
			}
		}
		// All granted: one message with result 0 naming only the first permission of the request.
		if (result) {
			Log.e("LM", "onRequestPermissionsResult 同意" );
			try {
				String permission = permissions[0];
				JSONObject json = new JSONObject();
				json.put("code", requestCode);
				json.put("result", 0);
				json.put("permission", permission);
				Log.e(logTag, "onRequestPermissionsResult:李明" + 0);
				sdkMessageCenter.sendMessageToUnity("OnPermissionOldDenied", json);
			}catch(Exception ex) {
				Log.e(logTag, ex.getMessage() + " : " + ex.getStackTrace());
			}

		}else {
			List<String> permissionList = new ArrayList<String>();
			for (String permission : permissions) {
				int res;
				Log.e("LM", "onRequestPermissionsResult - 循环 -" );
				// A rationale of true means the user denied this time but can be asked again, and
				// a permission granted now is also kept off the list. Example: for [A, B] where A
				// is now granted and B was denied with never ask again, A reports 1 and B reports
				// DENIED (2), each in its own message.
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) || ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED) {
					//没有拒绝，这里是之前拒绝过 不再提醒 是false
				}else {
					permissionList.add(permission);
				}
				// Each permission reports DENIED only when it was itself added to the list.
				if (permissionList.contains(permission)) {
					res = PermissionStatus.DENIED;
					//拒绝不再提醒
					Log.e("LM", "onRequestPermissionsResult 拒绝不再提醒" );
				}else{
					res = 1;
					Log.e("LM", "onRequestPermissionsResult 本次拒绝" );
				}
				try {
					JSONObject json = new JSONObject();
					json.put("code", requestCode);
					json.put("result", res);
					json.put("permission", permission);
					Log.e(logTag, "onRequestPermissionsResult:李明" + res);
					sdkMessageCenter.sendMessageToUnity("OnPermissionOldDenied", json);
				}catch(Exception ex) {
					Log.e(logTag, ex.toString());
				}

			}
		}

	}

	/**
	 * Opens this app's details page in system settings, where the user can grant permissions that
	 * can no longer be requested by dialog.
	 */
	public void openAppSetUI() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
		intent.setData(uri);
		activity.startActivity(intent);
	}

	//判断是否有权限
	public boolean hasPermission(String permissions) {
		// split takes a regex, so the pipe is escaped: "A|B" gives [A, B].
		String[] pers = permissions.split("\\|");
		Log.e(logTag, "hasPermission:李明" + pers.length);
		return XXPermissions.isGranted(activity, pers);
	}


	/**
	 * 申请权限，未使用XXPermission
	 */
	public void RequestPermission(String permissions, int requestCode) {
		// Shows the system dialog only for permissions not yet granted; the answer arrives later
		// through onRequestPermissionsResult with the same requestCode once the host activity
		// forwards it there.
		if (activity == null || permissions == null) {
			return;
		}
		String[] pers = permissions.split("\\|");
		List<String> permissionList = new ArrayList<String>();
		for (int i = 0; i < pers.length; i++) {
			String per = pers[i];
			if (per == null) continue;
			if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), per) != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(per);
			}
		}
		if (permissionList.size() > 0) {
			//提示用户开启相应权限
			ActivityCompat.requestPermissions(activity,
					permissionList.toArray(new String[permissionList.size()]), requestCode);
		}else {
			// Everything already granted: reply at once with result true; the permission array is
			// always empty here because the list only holds ungranted entries.
			JSONObject json = new JSONObject();
			try {
				json.put("code", requestCode);
				json.put("result", true);
				json.put("permission", new JSONArray(permissionList));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sdkMessageCenter.sendMessageToUnity("OnPermissionOldDenied", json);
		}
	}

	/**
	 * Requests through XXPermissions; both callbacks report the full requested list from pers, not
	 * the subset the library passes in, and onGranted sends nothing unless all were granted.
	 */
	public void requestPermission(final String permissions) {
		final String[] pers = permissions.split("\\|");
		Log.e(logTag, "requestPermission:李明" + pers.length);
		XXPermissions.with(activity)
				.permission(pers)
				.request(new OnPermissionCallback() {

					@Override
					public void onGranted(List<String> permissions, boolean all) {
						if (all) {
							//所有权限已被用户授权
							try {
								JSONObject json = new JSONObject();
								JSONArray jsonArray = new JSONArray();
								for (int i = 0 ; i < pers.length ; i++){
									jsonArray.put(pers[i]);
								}

								json.put("permissions" , jsonArray);
								SDKMessageCenter.getInstance().sendMessageToUnity("OnPermissionGranted", json);
							}catch(Exception ex) {
								Log.e(logTag, "OnPermissionGranted:" + ex.getMessage());
							}
						}
					}

					@Override
					public void onDenied(List<String> permissions, boolean never) {
						JSONObject json = new JSONObject();
						try {
							JSONArray jsonArray = new JSONArray();
							for (int i = 0 ; i < pers.length ; i++){
								jsonArray.put(pers[i]);
							}
							json.put("permissions" , jsonArray);
						}
						catch(Exception ex) {
							Log.e(logTag, "onDenied:" + ex.getMessage());
						}

						// Unity tells the two denial kinds apart only by method name; the payload
						// is identical.
						if (never) {
							//用户选择了不再询问，需要手动授权
							try {
								SDKMessageCenter.getInstance().sendMessageToUnity("OnPermissionDeniedNever", json);
							}catch(Exception ex) {
								Log.e(logTag, "OnPermissionDeniedNever:" + ex.getMessage());
							}
						}else {
							//用户拒绝了授权操作
							try {
								SDKMessageCenter.getInstance().sendMessageToUnity("OnPermissionDenied", json);
							}catch(Exception ex) {
								Log.e(logTag, "OnPermissionDenied:" + ex.getMessage());
							}
						}
					}
				});
	}

	public void startPermissionActivity(String[] permissions){
		XXPermissions.startPermissionActivity(activity, permissions);
	}

	/**
	 * Needs init to have run, since batteryTemperature is only created in onInit.
	 */
	public void enableTemperatureMonitor(boolean enable) {
		this.batteryTemperature.setEnable(enable);
	}

	/**
	 * Unlike most methods here, a failure in the channel lookup is not caught and reaches the
	 * caller.
	 */
	public String GetChannelId() throws Exception{
		return this.apkInfoTools.GetChannelId(activity.getApplicationContext());
    }

	public void onResume() {
		running = true;
	}

	public void onPaused() {
		running = false;
	}
}
