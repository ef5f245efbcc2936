/*
 * Two toast helpers that differ only in duration: showToast uses LENGTH_LONG and showTip uses
 * LENGTH_SHORT.
 */
package cn.mirero.processor;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示信息
 */
public final class ToastUtil {

	private ToastUtil() {
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void showTip(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
