/*
 * Stand-in for the payment gateway (the login and pay server), which can't be had here: a small
 * HTTPS server on the loopback address that the library's "lp_gateway_url" setting points at. It
 * checks what is posted against accounts.json beside it and answers HTTP 200 with a JSON body
 * {"code","message","data"}; "99999999" is success. Its key pair is gateway.p12 beside it, whose
 * certificate is in the library's assets/ca.bks.
 */
package cn.mirero.gateway;

import android.content.Context;

import cn.mirero.lianpay.R;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubGateway {

	private static final String DIR = "stubs/gateway/";
	private static final char[] KEY_PASSWORD = "gateway".toCharArray();
	private static final String SUCCESS = "99999999";
	/** The account field that each loginType names: mobile number, e-mail or nickname. */
	private static final Map<String, String> LOGIN_FIELDS = Map.of("1", "mobileNo", "2", "email", "3", "nickname");

	private static HttpsServer server;
	private static JSONArray accounts;

	private StubGateway() {
	}

	/** Starts the gateway at the address the context's "lp_gateway_url" names. */
	public static void start(Context context) throws Exception {
		start(context.getString(R.string.lp_gateway_url));
	}

	/** Starts the gateway at the given address. */
	public static synchronized void start(String url) throws Exception {
		URI uri = URI.create(url);
		accounts = new JSONArray(new String(Files.readAllBytes(Paths.get(DIR + "accounts.json")), StandardCharsets.UTF_8));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DIR + "gateway.p12")) {
			keyStore.load(in, KEY_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEY_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext(uri.getPath() + "login", exchange -> answer(exchange, true));
		server.createContext(uri.getPath() + "pay", exchange -> answer(exchange, false));
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void answer(HttpExchange exchange, boolean isLogin) throws IOException {
		byte[] body;
		try {
			Map<String, String> form = readForm(exchange);
			body = (isLogin ? login(form) : pay(form)).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static JSONObject login(Map<String, String> form) throws JSONException {
		String field = LOGIN_FIELDS.get(form.get("loginType"));
		JSONObject account = field == null ? null : findAccount(field, form.get("loginName"));
		if (account == null || !md5(account.getString("loginPwd")).equals(form.get("loginPwd"))) {
			return result("10001", "帐号或登录密码错误", null);
		}
		JSONObject userInfo = new JSONObject();
		for (String key : new String[] { "mobileNo", "realName", "realNameLevel", "userNo" }) {
			userInfo.put(key, account.getString(key));
		}
		JSONObject data = new JSONObject();
		data.put("userInfo", userInfo);
		data.put("cardInfos", account.getJSONArray("cardInfos"));
		return result(SUCCESS, "登录成功", data);
	}

	private static JSONObject pay(Map<String, String> form) throws JSONException {
		JSONObject account = findAccount("mobileNo", form.get("s_login_name"));
		if (account == null) {
			return result("20001", "用户不存在", null);
		}
		if (!md5(account.getString("payPwd")).equals(form.get("s_zpk_pin"))) {
			return result("20002", "支付密码错误", null);
		}
		boolean agreementFound = false;
		JSONArray cards = account.getJSONArray("cardInfos");
		for (int i = 0; i < cards.length(); i++) {
			agreementFound |= cards.getJSONObject(i).getString("conPayProCode").equals(form.get("s_kpay_agrno"));
		}
		if (!agreementFound) {
			return result("20003", "支付协议号无效", null);
		}
		String journalNo = form.get("s_gatewayjnl_no");
		if (journalNo == null || journalNo.isEmpty()) {
			return result("20004", "网关流水号为空", null);
		}
		return result(SUCCESS, "支付成功", null);
	}

	private static JSONObject findAccount(String field, String value) throws JSONException {
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			if (account.getString(field).equals(value)) {
				return account;
			}
		}
		return null;
	}

	private static JSONObject result(String code, String message, JSONObject data) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("code", code);
		result.put("message", message);
		result.put("data", data == null ? new JSONObject() : data);
		return result;
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
