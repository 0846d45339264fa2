/*
 * Forwards Cordova's resume and pause notifications to the SOLifecycle singleton, which hands
 * RESUME or PAUSE to its registered callback if one is set. Each event is logged after the
 * superclass handler runs and before it is forwarded.
 */
package com.galbezo.plugins;

import com.galbezo.lifecycle.SOLifecycle;
import com.galbezo.lifecycle.SOLifecycleEnum;
import com.galbezo.util.LogUtil;

import org.apache.cordova.CordovaPlugin;

public class SOLifecycleHelper extends CordovaPlugin {

	private static final String TAG = "SOLifecycleHelper";

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		//inform the application via Lifecycle
		LogUtil.getLogger(cordova.getActivity().getApplicationContext()).writeLog(TAG, "cordova lifecycle event: resume");
		SOLifecycle.getInstance().propagateLifecycleEvent(SOLifecycleEnum.RESUME);
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		//inform the application via Lifecycle
		LogUtil.getLogger(cordova.getActivity().getApplicationContext()).writeLog(TAG, "cordova lifecycle event: pause");
		SOLifecycle.getInstance().propagateLifecycleEvent(SOLifecycleEnum.PAUSE);
	}
}
