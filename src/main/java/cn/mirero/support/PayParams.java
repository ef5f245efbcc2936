/*
 * Holds the fields of one payment order in a lazily created singleton. parseParams turns a
 * "key=value&key=value" string into JSON, copies the known "s_" keys into fields, then calls
 * validate, which checks for required values and derives amountYuan from the amount.
 * buildAgreementParams then builds the agreement request map from caller values plus the stored
 * serial number. clear drops the singleton, so the next getInstance starts with empty fields.
 */
package cn.mirero.support;

import android.content.Context;

import cn.mirero.processor.StringUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayParams {

	private static Context mContext;

	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHssmm", Locale.CHINA);

	private static PayParams reqParams = null;
	private String merNo; // 商户号
	private String goodsId; // 商品代码
	private String goodsName; // 商品名称
	private String merOrderNo; // 商户交易号
	private String amount; // 订单价格
	private String merOrderDate; // 商户交易时间
	private String charSet; // 字符编码
	private String period; // 订单过期数时间
	private String periodUnit; // 支付过期时间的单位
	private String callbackUrl; // 点击页面返回页面地址
	private String notifyUrl; // 异步通知的页面地址
	private String serialNumber;
	private double amountYuan = 0;

	/**
	 * 参数初始化帮助类
	 * 
	 * @param context
	 * @return 单例对象
	 */
	public static PayParams getInstance(Context context) {
		// The context argument is not used; every caller gets the same object until clear is
		// called.
		if (null == reqParams) {
			reqParams = new PayParams();
		}
		return reqParams;
	}

	/**
	 * 清除单例对象
	 */
	public static void clear() {
		reqParams = null;
	}

	/**
	 * 解析参数,填充字段数据
	 * 
	 * @param params
	 *            参数字符串
	 * @return 错误信息，参数无误时为null
	 */
	public String parseParams(String params) {
		StringBuffer sb = new StringBuffer("{");
		// A null string throws here. An empty string splits to one empty element, which becomes
		// "{}" below and then fails validation.
		String[] ps = params.split("&");

		for (int i = 0; i < ps.length; i++) {
			// Only the first '=' becomes ':', so "s_amount=100&s_goods_name=abc" becomes
			// "{s_amount:100,s_goods_name:abc}", which org.json accepts with unquoted names and
			// values; a value containing ',', ':' or braces changes how this text is parsed.
			sb.append(ps[i].replaceFirst("=", ":")).append(",");
		}
		// Removes the trailing comma left by the loop.
		sb.delete(sb.length() - 1, sb.length());
		sb.append("}");
		try {
			JSONObject dataJson = new JSONObject(sb.toString());
			// optString returns "" for absent keys, so a missing parameter reaches validate as
			// empty rather than null.
			merNo = dataJson.optString("s_mer_no");
			goodsId = dataJson.optString("s_goods_id");
			goodsName = dataJson.optString("s_goods_name");
			merOrderNo = dataJson.optString("s_mer_order_no");
			amount = dataJson.optString("s_amount");
			merOrderDate = dataJson.optString("s_mer_order_date");
			charSet = dataJson.optString("s_char_set");
			period = dataJson.optString("s_period");
			periodUnit = dataJson.optString("s_period_unit");
			callbackUrl = dataJson.optString("s_callback_url");
			notifyUrl = dataJson.optString("s_notify_url");
			serialNumber = dataJson.optString("s_serial_number");

		} catch (JSONException ex) {
			ex.printStackTrace();
			// Malformed text returns the code "11000" and skips validation, leaving the fields as
			// they were before this call.
			return "11000";
		}
		return validate();
	}

	/**
	 * 构建请求字段的MAP
	 * 
	 * @return 请求字段的MAP
	 */
	private Map<String, Object> buildRequestMap() {

		Map<String, Object> parmsMap = new HashMap<String, Object>();

		parmsMap.put("s_mer_no", merNo);

		parmsMap.put("s_goods_id", goodsId);

		parmsMap.put("s_goods_name", goodsName);

		parmsMap.put("s_mer_order_no", merOrderNo);

		parmsMap.put("s_amount", amount);

		parmsMap.put("s_mer_order_date", merOrderDate);

		parmsMap.put("s_char_set", charSet);

		parmsMap.put("s_period", period);

		parmsMap.put("s_period_unit", periodUnit);

		parmsMap.put("s_callback_url", callbackUrl);

		parmsMap.put("s_notify_url", notifyUrl);

		parmsMap.put("s_serial_number", serialNumber);

		return parmsMap;
	}

	/**
	 * 校验参数
	 * 
	 * @return 错误信息，参数无误时为null
	 */
	private String validate() {
		// Every failing check overwrites error, so only the last failure is reported; e.g. an
		// empty amount together with an empty serial number returns the serial number message.
		String error = null;
		// 订单价格
		if (StringUtil.isEmpty(amount)) {
			error = "s_amount 为空";
		} else {
			try {
				// The amount is divided by 100, e.g. "150" gives 1.5; more than 1000000000 fails
				// the limit below. Negative values pass, and on a parse failure amountYuan keeps
				// its previous value.
				amountYuan = Long.parseLong(amount) / 100.0;
				if (amountYuan > 10000000d) {
					error = "s_amount 参数长度有误";
				}
			} catch (NumberFormatException e) {
				error = "s_amount 格式有误";
			}
		}
		// 商户同步回调地址
		if (StringUtil.isEmpty(callbackUrl)) {
			error = "m_callback_url 为空";
		}
		// 商品名称
		if (StringUtil.isEmpty(goodsName)) {
			error = "m_goods_name 为空";
		}
		// 商户编号
		if (StringUtil.isEmpty(merNo)) {
			error = "m_mer_no 为空";
		}

		// 商户订单日期
		if (StringUtil.isEmpty(merOrderDate)) {
			error = "m_mer_order_date 为空";
		}
		// 商户异步回调地址
		if (StringUtil.isEmpty(notifyUrl)) {
			error = "m_notify_url 为空";
		}
		// 订单过期时限
		if (StringUtil.isEmpty(period)) {
			error = "m_period 为空";
		}
		// 订单过期时限单位
		if (StringUtil.isEmpty(periodUnit)) {
			error = "m_period_unit 为空";
		}
		// 商户流水号
		if (StringUtil.isEmpty(serialNumber)) {
			error = "m_serial_number 为空";
		}
		return error;
	}

	/**
	 * 构造协议相关的请求参数
	 * 
	 * @param conPayProCode
	 *            ：协议编号
	 * @param mobileNo
	 *            :登录名
	 * @param payPassword
	 *            :支付密码
	 * @param loginType
	 *            :登录名类型
	 * @return 请求参数
	 */
	public Map<String, Object> buildAgreementParams(String conPayProCode, String mobileNo, String loginType, String payPassword) {
		// The argument order is agreement code, login name, login type, then password;
		// serialNumber must already be set by parseParams, or getSerialNumber throws.
		Map<String, Object> parmsMap = new HashMap<String, Object>();

		parmsMap.put("s_gatewayjnl_no", getSerialNumber());

		parmsMap.put("s_login_name", mobileNo);// 手机号

		parmsMap.put("l_login_type", loginType);

		parmsMap.put("s_zpk_pin", payPassword);// 支付密码

		// Confirm type is always "1", and both bank fields are sent as empty strings.
		parmsMap.put("l_agrno_confirm_type", "1");

		parmsMap.put("s_kpay_agrno", conPayProCode);// 协议编号

		parmsMap.put("s_bank_acct_no", "");

		parmsMap.put("s_cobank_code", "");

		return parmsMap;
	}

	private SimpleDateFormat getTimeFormat() {
		return timeFormat;
	}

	private String getMerNo() {
		return merNo;
	}

	private String getGoodsId() {
		return goodsId;
	}

	public String getGoodsName() {
		return goodsName;
	}

	private String getMerOrderNo() {
		return merOrderNo;
	}

	private String getAmount() {
		return amount;
	}

	private String getMerOrderDate() {
		return merOrderDate;
	}

	private String getCharSet() {
		return charSet;
	}

	private String getPeriodUnit() {
		return periodUnit;
	}

	private String getCallbackUrl() {
		return callbackUrl;
	}

	private String getNotifyUrl() {
		return notifyUrl;
	}

	public double getAmountYuan() { 
		// Stays 0 until validate parses a valid amount.
		return amountYuan;
	}
	private String getPeriod() {
		return period;
	}

	public String getSerialNumber() {
		// Rewrites every "journalno:" to "journalno=", e.g. "journalno:123" becomes
		// "journalno=123"; throws if no serial number was parsed.
		return serialNumber.replace("journalno:","journalno=");
	}
}
