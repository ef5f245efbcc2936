/*
 * Tests the support classes directly: PayParams parsing, HttpPoster's TLS host check, and
 * UserBean's JSON reading. clear runs after each test because PayParams and UserBean keep state
 * that would otherwise leak into the next test.
 */
package cn.mirero.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.mirero.gateway.StubGateway;
import cn.mirero.lianpay.LPFragmentActivityTest;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private static final String ORDER = LPFragmentActivityTest.ORDER;

    @After
    public void clear() {
        PayParams.clear();
        UserBean.getInstance().clear();
    }

    @Test
    public void payParamsParseQuotedValuesAndReportMissingOnes() {
        PayParams params = PayParams.getInstance(RuntimeEnvironment.getApplication());
        // parseParams returns null on success and an error text otherwise.
        assertNull(params.parseParams(ORDER));
        assertEquals("journalno=J0001", params.getSerialNumber());
        assertEquals("会员月卡", params.getGoodsName());
        // s_amount 1990 is read as 19.9 yuan, that is, divided by 100.
        assertEquals(19.9, params.getAmountYuan(), 1e-9);
        // A quoted value may contain =, and the = stays part of the value.
        assertNull(params.parseParams(ORDER.replace("s_goods_name=会员月卡", "s_goods_name=\"月卡=30天\"")));
        assertEquals("月卡=30天", params.getGoodsName());

        // Each missing key is named in the returned message, and an unclosed quote gives 11000.
        assertEquals("m_period_unit 为空", params.parseParams(ORDER.replace("&s_period_unit=m", "")));
        assertEquals("s_amount 为空", params.parseParams(ORDER.replace("&s_amount=1990", "")));
        assertEquals("11000", params.parseParams("s_mer_no=\"M0001"));
    }

    @Test
    public void securePostFailsOnAnotherHostOrNoServer() throws Exception {
        // The server can bind this second loopback address, but its certificate names a different
        // host, so the TLS host check must fail.
        String url = "https://127.0.0.2:18444/gateway/";
        Map<String, String> form = Map.of("loginType", "1", "loginName", "13800138000", "loginPwd", "");
        StubGateway.start(url);
        try {
            HttpPoster.postWithContext(url + "login", form, RuntimeEnvironment.getApplication());
            fail("a certificate for 127.0.0.1 was taken for 127.0.0.2");
        } catch (IOException expected) {
        } finally {
            StubGateway.stop();
        }
        // After stop nothing listens there, so the connection itself fails with an IOException.
        try {
            HttpPoster.postWithContext(url + "login", form, RuntimeEnvironment.getApplication());
            fail("no server answered, yet the post succeeded");
        } catch (IOException expected) {
        }
    }

    @Test
    public void userBeanReadsCardsAndMakesTheFirstCurrent() throws Exception {
        UserBean user = UserBean.getInstance();
        assertTrue(user.parseJson(new JSONObject("{\"userInfo\":{\"mobileNo\":\"13800138000\"},\"cardInfos\":["
                + "{\"bankCardNo\":\"6222020000001234\",\"bankName\":\"工商银行\",\"conPayProCode\":\"AGR0001\"},"
                + "{\"bankCardNo\":\"6228480000005678\",\"bankName\":\"农业银行\",\"conPayProCode\":\"AGR0002\"}]}")));
        assertEquals("13800138000", user.getMobileNo());
        assertEquals(2, user.getCards().size());
        // Parsing makes the first card the current one.
        assertSame(user.getCards().get(0), user.getCard());
        assertEquals("AGR0002", user.getCards().get(1).getAgreementNo());

        // A userInfo that is not an object and a null argument both give false.
        assertFalse(user.parseJson(new JSONObject("{\"userInfo\":\"not json\"}")));
        assertFalse(user.parseJson(null));
    }
}
