/*
 * Immutable pair of a numeric result code and a message, handed to LPCallBack.done.
 */
package cn.mirero.lianpay;

/**
 * 支付结果
 */
public class LPPayResult {
	private final int code;
	private final String msg;

	public LPPayResult(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
