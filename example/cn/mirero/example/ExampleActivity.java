/*
 * Opens a one-line text view that reads 支付中 and at once asks LPPayApi to pay a fixed sample order.
 * The callback then replaces that text with the result code and message, so the view shows either
 * the pending label or the final result.
 */
package cn.mirero.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.mirero.lianpay.LPCallBack;
import cn.mirero.lianpay.LPPayApi;
import cn.mirero.lianpay.LPPayResult;

/**
 * A calling app's screen: it pays a sample order through the library and shows the LPPayResult.
 */
public class ExampleActivity extends Activity {

	/**
	 * Pairs of key=value joined by &. A quoted value keeps its inner = and / characters, so
	 * s_serial_number is read as journalno=J0001. s_amount 1990 is read as 19.9.
	 */
	static final String SAMPLE_ORDER = "s_mer_no=M0001&s_goods_id=G01&s_goods_name=会员月卡&s_mer_order_no=O1001"
			+ "&s_amount=1990&s_mer_order_date=20261215&s_char_set=UTF-8&s_period=30&s_period_unit=m"
			+ "&s_callback_url=\"https://shop.test/back\"&s_notify_url=\"https://shop.test/notify\""
			+ "&s_serial_number=\"journalno=J0001\"";

	TextView resultView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resultView = new TextView(this);
		resultView.setText("支付中");
		setContentView(resultView);

		LPPayApi.getInstance(this).pay(SAMPLE_ORDER, new LPCallBack() {
			@Override
			public void done(LPPayResult payResult) {
				resultView.setText(payResult.getCode() + " " + payResult.getMsg());
			}
		});
	}
}
