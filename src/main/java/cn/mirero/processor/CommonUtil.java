/*
 * Shared input checks plus the hand-off to the wallet app. getLoginType and the two pattern checks
 * classify what the user typed, and isLoggedIn reads UserBean. startPay launches the wallet screen
 * for result with REQUEST_WALLET_PAY, and the host reads the answer back under that code.
 */
package cn.mirero.processor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import cn.mirero.lianpay.LPPayApi;
import cn.mirero.support.UserBean;
import cn.passguard.PassGuardEdit;

/**
 * 公共方法
 */
public final class CommonUtil {

	/** The wallet app's pay screen, answered in LPFragmentActivity.onActivityResult. */
	public static final String ACTION_WALLET_PAY = "cn.mirero.wallet.action.PAY";
	public static final int REQUEST_WALLET_PAY = 100;

	private CommonUtil() {
	}

	/**
	 * @return "1" for an all-digit account (mobile), "2" for one with "@" (e-mail), else "3" (nickname)
	 */
	public static String getLoginType(String loginName) {
		// The order of the checks matters. An all-digit name is type 1 whatever its length, so
		// 1380013 gives 1 and demo@example gives 2.
		if (loginName.matches("\\d+")) {
			return "1";
		}
		if (loginName.contains("@")) {
			return "2";
		}
		return "3";
	}

	public static boolean isMobileNo(String mobileNo) {
		// matches covers the whole string, so only exactly 11 digits starting with 1 pass;
		// 13800138000 passes and 1380013 fails.
		return mobileNo.matches("1\\d{10}");
	}

	public static boolean isEmail(String email) {
		return email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	public static void setPattern(PassGuardEdit edit, String regex) {
		edit.setPattern(regex);
	}

	/**
	 * @return true when UserBean holds a logged-in user, i.e. its mobile number is set
	 */
	public static boolean isLoggedIn(Context context) {
		return !StringUtil.isEmpty(UserBean.getInstance().getMobileNo());
	}

	/**
	 * Hands the payment to the wallet app, started for result with request code 100.
	 *
	 * @return null when it was started, else the reason it could not be
	 */
	public static String startPay(Activity activity, String gatewayJnlNo) {
		Intent intent = new Intent(ACTION_WALLET_PAY);
		intent.putExtra("gatewayJnlNo", gatewayJnlNo);
		intent.putExtra("payWay", LPPayApi.payway);
		try {
			// The intent is implicit, so a device with no activity for the action throws
			// ActivityNotFoundException, which becomes the returned message.
			activity.startActivityForResult(intent, REQUEST_WALLET_PAY);
		} catch (ActivityNotFoundException e) {
			return "未安装钱包应用";
		}
		return null;
	}
}
