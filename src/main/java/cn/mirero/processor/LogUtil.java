/*
 * Sends debug lines to the Android log under the tag LianPay.
 */
package cn.mirero.processor;

import android.util.Log;

/**
 * 日志
 */
public final class LogUtil {

	private static final String TAG = "LianPay";

	private LogUtil() {
	}

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}
}
