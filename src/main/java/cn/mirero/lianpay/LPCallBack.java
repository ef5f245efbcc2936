/*
 * Callback the calling app passes to LPPayApi.pay; done receives the payment's code and message.
 */
package cn.mirero.lianpay;

/**
 * 支付回调, implemented by the calling app
 */
public interface LPCallBack {

	public void done(LPPayResult payResult);
}
