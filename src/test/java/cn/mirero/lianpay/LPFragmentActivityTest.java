/*
 * Runs the whole payment flow under Robolectric against StubGateway. Each test pays through
 * LPPayApi from a plain activity and builds LPFragmentActivity from the intent that call started.
 * It then drives the fragments with clicks and key events and checks the toasts, the screens and
 * the single LPPayResult the callback collected. The gateway is started before every test and
 * stopped after it, and closeScreen destroys the activity so the next test or loop pass starts
 * fresh. Network work runs behind a progress dialog, so awaitTask polls that dialog while idling
 * the main looper.
 */
package cn.mirero.lianpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import cn.mirero.gateway.StubGateway;
import cn.mirero.processor.CommonUtil;
import cn.mirero.support.UserBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LPFragmentActivityTest {

    /**
     * SupportTest shares this order. Its quoted s_serial_number is read as journalno=J0001, and
     * that value later travels as the gatewayJnlNo extra.
     */
    public static final String ORDER = "s_mer_no=M0001&s_goods_id=G01&s_goods_name=会员月卡&s_mer_order_no=O1001"
            + "&s_amount=1990&s_mer_order_date=20261215&s_char_set=UTF-8&s_period=30&s_period_unit=m"
            + "&s_callback_url=\"https://shop.test/back\"&s_notify_url=\"https://shop.test/notify\""
            + "&s_serial_number=\"journalno=J0001\"";
    /**
     * A login answer with one card. Passing it to parseJson makes that user logged in and the card
     * current without going through the login screen.
     */
    static final String USER_JSON = "{\"userInfo\":{\"mobileNo\":\"13800138000\"},"
            + "\"cardInfos\":[{\"bankCardNo\":\"6222020000001234\",\"bankName\":\"工商银行\",\"conPayProCode\":\"AGR0001\"}]}";

    /**
     * Every result the callback receives, in order; assertResult expects exactly one.
     */
    private final List<LPPayResult> results = new ArrayList<LPPayResult>();
    private ActivityController<LPFragmentActivity> controller;
    private LPFragmentActivity activity;

    @Before
    public void startGateway() throws Exception {
        StubGateway.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopGateway() {
        StubGateway.stop();
        // Destroying the activity also forgets the stored login, which
        // storedLoginHandsPaymentToWalletAndMapsItsAnswer checks after each pass.
        closeScreen();
    }

    private void closeScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** As a calling app does: LPPayApi.pay from its activity, then the host starts the intent. */
    private void pay(String paramStr) {
        // A plain activity is the caller, so the shadow's queue of started activities holds
        // exactly what pay started.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        LPPayApi.getInstance(caller).pay(paramStr, results::add);
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(LPFragmentActivity.class.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume, so the first fragment is already attached when this
        // returns.
        controller = Robolectric.buildActivity(LPFragmentActivity.class, started).setup();
        activity = controller.get();
    }

    private Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_lian_pay);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as click handlers and fragment changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the task behind the progress dialog, then runs its onPostExecute. */
    private static void awaitTask() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls up to 500 times at 20 ms, about 10 seconds in all. It idles each time so the
        // task's onPostExecute, which runs on the main looper, can dismiss the dialog.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        // A dialog still showing after the limit means the task never finished.
        assertFalse(progress.isShowing());
    }

    private void login(String account, String password) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.edt_login_account)).setText(account);
        ((TextView) activity.findViewById(R.id.pge_login_password)).setText(password);
        click(R.id.btn_login);
        awaitTask();
    }

    private void assertResult(int code, String msg) {
        assertEquals(1, results.size());
        assertEquals(code, results.get(0).getCode());
        assertEquals(msg, results.get(0).getMsg());
        // Every path that reports a result also finishes the screen.
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void rejectedOrderReports12000AndCloses() {
        // Three rejected orders: one without a notify URL, one with a decimal amount, and a null
        // order. Each must report 12000 and finish at once.
        String[] orders = { ORDER.replace("&s_notify_url=\"https://shop.test/notify\"", ""),
                ORDER.replace("s_amount=1990", "s_amount=19.90"), null };
        for (String order : orders) {
            results.clear();
            pay(order);
            assertResult(12000, "参数不合法");
            closeScreen();
        }
    }

    @Test
    public void loginScreenTipsForWrongInput() {
        pay(ORDER);
        assertTrue(screen() instanceof LPLoginFragment);
        // Each row gives the account, the password and the expected tip. The last row has a valid
        // spaced mobile number, so its tip is about the five-character password.
        String[][] cases = {
                { "  ", "login123", "请输入帐号！" },
                { "1380013", "login123", "请输入正确手机号！" },
                { "demo@example", "login123", "请输入正确邮箱地址！" },
                { "138 0013 8000", "12345", "请输入登录密码！" } };
        for (String[] c : cases) {
            ((TextView) activity.findViewById(R.id.edt_login_account)).setText(c[0]);
            ((TextView) activity.findViewById(R.id.pge_login_password)).setText(c[1]);
            click(R.id.btn_login);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // No progress dialog appeared, so none of these inputs reached the gateway.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelAsksFirstThenReportsUserCancel() {
        pay(ORDER);
        click(R.id.btn_login_back);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否确认退出?", shadowOf(dialog).getMessage().toString());
        // Declining the confirmation keeps the screen open and reports nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(results.isEmpty());

        // The back key opens the same confirmation, and only its positive button reports code 0.
        pressBack();
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertResult(0, "用户取消");
    }

    @Test
    public void storedLoginHandsPaymentToWalletAndMapsItsAnswer() throws Exception {
        // Pairs of the wallet's result_code and the code expected from the library: 0 stays 0,
        // 99999999 becomes 99999, and both -1 and 5 become 10000.
        int[][] answers = { { 0, 0 }, { 99999999, 99999 }, { -1, 10000 }, { 5, 10000 } };
        for (int[] answer : answers) {
            results.clear();
            // With a user already stored, pay skips the login screen and goes straight to the
            // wallet.
            assertTrue(UserBean.getInstance().parseJson(new JSONObject(USER_JSON)));
            // The pay way set here arrives as the payWay extra below, so the setting outlives the
            // throwaway activity it was set on.
            LPPayApi.getInstance(Robolectric.buildActivity(Activity.class).get()).setPayWay("wallet");
            pay(ORDER);
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(100, started.requestCode);
            assertEquals(CommonUtil.ACTION_WALLET_PAY, started.intent.getAction());
            assertEquals("journalno=J0001", started.intent.getStringExtra("gatewayJnlNo"));
            assertEquals("wallet", started.intent.getStringExtra("payWay"));

            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                    new Intent().putExtra("result_code", answer[0]).putExtra("payMsg", "ok"));
            // For example, result_code 5 is expected as code 10000 with a message ending in
            // payCode = 5.
            assertResult(answer[1], "30000 payStatus = false payMsg = ok payCode = " + answer[0]);
            closeScreen();
            // Closing the screen forgot the user, so the next payment asks for a login again.
            assertFalse(CommonUtil.isLoggedIn(RuntimeEnvironment.getApplication()));
        }
    }

    @Test
    public void storedLoginWithoutWalletReports30000() throws Exception {
        UserBean.getInstance().parseJson(new JSONObject(USER_JSON));
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent
        // that nothing resolves, as happens on a device without the wallet.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        pay(ORDER);
        assertResult(30000, "未安装钱包应用");
    }

    @Test
    public void optionsMenuInflates() {
        pay(ORDER);
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The menu resource holds one item.
        assertEquals(1, menu.size());
    }

    @Test
    public void loginShowsOrderWithFirstCard() throws Exception {
        pay(ORDER);
        // The spaced mobile number is accepted and is shown without spaces on the order screen.
        login("138 0013 8000", "login123");
        assertTrue(screen() instanceof LPOrderFragment);
        assertEquals("13800138000", text(R.id.tv_order_account));
        assertEquals("会员月卡", text(R.id.tv_goods_title));
        // The order's s_amount of 1990 is shown as 19.9元.
        assertEquals("19.9元", text(R.id.tv_order_sum));
        assertEquals("工商银行(1234)", text(R.id.tv_order_payment_method));
    }

    @Test
    public void refusedLoginShowsGatewayMessage() throws Exception {
        pay(ORDER);
        login("demo", "wrong-password");
        assertEquals("帐号或登录密码错误152", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof LPLoginFragment);
    }

    @Test
    public void loginWithoutGatewayShowsNetworkError() throws Exception {
        // With no server listening, the post fails, and the screen shows the network error instead
        // of a gateway message.
        StubGateway.stop();
        pay(ORDER);
        login("demo@example.com", "login123");
        assertEquals("网络异常，请重试!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof LPLoginFragment);
    }

    @Test
    public void choosingTheSecondCardShowsItOnTheOrder() throws Exception {
        pay(ORDER);
        login("13800138000", "login123");
        click(R.id.rl_order_payment_method);
        assertTrue(screen() instanceof LPMethodFragment);
        // Going back leaves the first card selected.
        click(R.id.btn_method_back);
        assertEquals("工商银行(1234)", text(R.id.tv_order_payment_method));

        click(R.id.rl_order_payment_method);
        ListView cards = (ListView) activity.findViewById(R.id.lv_method_cards);
        // Index 1 is the logged-in account's second card.
        assertEquals("农业银行(5678)", cards.getAdapter().getItem(1));
        // This fires selectListener, which stores the card; the host then shows the order screen
        // again.
        cards.performItemClick(null, 1, 1);
        idle();
        assertTrue(screen() instanceof LPOrderFragment);
        assertEquals("农业银行(5678)", text(R.id.tv_order_payment_method));
    }

    @Test
    public void paidOrderReports99999OnFinishOrBack() throws Exception {
        // The result screen is left once by the finish button and once by the back key, and both
        // ways must report 99999 with 支付成功.
        for (boolean byBackKey : new boolean[] { false, true }) {
            results.clear();
            pay(ORDER);
            login("13800138000", "login123");
            ((TextView) activity.findViewById(R.id.edt_passguard_pay_password)).setText("pay123456");
            click(R.id.btn_order_pay);
            awaitTask();
            assertTrue(screen() instanceof LPResultFragment);
            assertEquals("支付成功", text(R.id.tv_result_status));
            if (byBackKey) {
                pressBack();
            } else {
                click(R.id.btn_result_finish);
            }
            assertResult(99999, "支付成功");
            closeScreen();
        }
    }

    @Test
    public void refusedPaymentKeepsOrderScreen() throws Exception {
        pay(ORDER);
        login("13800138000", "login123");
        ((TextView) activity.findViewById(R.id.edt_passguard_pay_password)).setText("pay000000");
        click(R.id.btn_order_pay);
        awaitTask();
        assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof LPOrderFragment);
        assertTrue(results.isEmpty());
    }
}
