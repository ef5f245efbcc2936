/*
 * Entry point that records the calling Activity, an optional pay way and a callback in static
 * fields, then starts LPFragmentActivity with the raw parameter string. getInstance must run
 * before pay, since pay launches from the stored Activity; each getInstance call replaces that
 * Activity, while the callback is reset only when the singleton is first created.
 */
package cn.mirero.lianpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * API单例入口
 */
public class LPPayApi {

	public static LPPayApi instance = null;

	public static String payway = null;
	public static LPCallBack payCallback = null;
	public static Activity mContextActivity = null;

	private LPPayApi() {

	}

	public synchronized static LPPayApi getInstance(Context context) {

		// The cast throws ClassCastException if the context is not an Activity.
		mContextActivity = (Activity) context;
		if (instance == null) {
			instance = new LPPayApi();
			payCallback = null;
		}
		return instance;
	}

	static Activity getContextActivity() {
		return mContextActivity;
	}
	/**
	 * 设置支付方式
	 * 
	 * @param payway 支付方式
	 */
	public void setPayWay(final String payway) {
		LPPayApi.payway = payway;
	}

	/**
	 * 进行支付
	 * 
	 * @param paramStr 支付参数字符串
	 * @param callBack 支付回调
	 */
	public synchronized void pay(String paramStr,LPCallBack callBack) {
		// Stored statically, replacing any earlier callback.
		payCallback = callBack;
		Intent intent = new Intent(mContextActivity, LPFragmentActivity.class);
		intent.putExtra("paramStr", paramStr);
		mContextActivity.startActivity(intent);
	}
}
