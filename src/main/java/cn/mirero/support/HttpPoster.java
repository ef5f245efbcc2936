/*
 * Sends form-encoded POST requests and returns the response body as a string. post opens a plain
 * connection with 30-second timeouts. postWithContext goes through postSecure, which requires an
 * HTTPS URL, builds a TLS socket factory from the BKS keystore in the app asset "ca.bks" and sets
 * a hostname verifier that defers to the system default. Both build the body the same way, both
 * read the reply through readStream, and both print and rethrow any failure.
 */
package cn.mirero.support;

import android.content.Context;

import cn.mirero.processor.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;

public class HttpPoster {
	private static String certificatePem = "-----BEGIN CERTIFICATE-----\nMIIDyjCCArICCQCkkJstOdIcnzANBgkqhkiG9w0BAQUFADCBpjELMAkGA1UEBhMCQ04xETAPBgNV\nBAgMCFNoYW5nSGFpMRAwDgYDVQQHDAdCZWlKaW5nMRUwEwYDVQQKDAxXb25kZXJzR3JvdXAxFTAT\nBgNVBAsMDFdvbmRlcnNHcm91cDEUMBIGA1UEAwwLKi53ZGVwYXkuY24xLjAsBgkqhkiG9w0BCQEW\nH3poYW5nY2h1bmZ1QHdvbmRlcnNncm91cC5jb20uY24wHhcNMTUwNzA5MDM0NjE4WhcNMTgwNzA4\nMDM0NjE4WjCBpjELMAkGA1UEBhMCQ04xETAPBgNVBAgMCFNoYW5nSGFpMRAwDgYDVQQHDAdCZWlK\naW5nMRUwEwYDVQQKDAxXb25kZXJzR3JvdXAxFTATBgNVBAsMDFdvbmRlcnNHcm91cDEUMBIGA1UE\nAwwLKi53ZGVwYXkuY24xLjAsBgkqhkiG9w0BCQEWH3poYW5nY2h1bmZ1QHdvbmRlcnNncm91cC5j\nb20uY24wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDPVdcIDhsaQ9jEcWyFpZ5aMvFd\nJVvj5M8WYVVXR6kFd5Kx4HCtCCqk4fo8PXr4gBGKKF7y+cM+cjZDAvV4S3MfPiMfwtIbNLp5Rufy\nhvpavDxCOqY/rOoJv52Pvdb4bG3RYfGYe9+z9DXyVGjhJKaEOgQlckkXcOQY3WPkIb7KKcopf1uD\nN7Iei2ifg63TKzyZFUkgsB+i46iHYVZ4ykab+MgFyrn9ZxEdedBAsiiifayRPXxtcOmulkfP74v9\nixnFRmpjkUn5ZLOGuUGFEB97f6LDuKUtT25SpygIO8H5nZkYy3DF5MOt5nbokDZcTwx6YEInpBsS\nM1M6BlIsrTs9AgMBAAEwDQYJKoZIhvcNAQEFBQADggEBAB1wAZU/h3Tl7+x6cyg6Mk+UrO/PxZt4\nLdnQbqXa8lGKU+5fEzZ8zCWzikAbYT07c3gTRTOy15i3jTPulue+tAlrI36GiAyHqiKBZClbQ3ph\nEPasB7Ct3Io4sYbkH51QaRAv6RdAZFLficCihE+zJcXHEIYcNIaJToBlSrtORYpvO8TDtiSUu7g/\nb6m1RsymaacuB4ZdO+Eb2P6JBBG91VFLN458Fv27aOBG+JLCAM73D7hQEBGxPMOKf3pm5oLLPhQr\nJyCmHbxVcbkmPfiDudgrvFetEbidEY/0Gak1Pvfd3T7D94yT4yrIOPGqed5eZv1pHvi0IDl3VBtK\nxCxWaPw=\n-----END CERTIFICATE-----";
	private static final AllowAllHostnameVerifier allowAllVerifier = new AllowAllHostnameVerifier();
	private static final X509TrustManager trustAllManager = new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] cert, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] cert, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	};
	private static final X509TrustManager trustManagers[] = { trustAllManager };

	/**
	 * Holds the connection from the most recent postSecure call; it is shared by every caller of
	 * this class.
	 */
	private static HttpsURLConnection currentConnection = null;

	/**
	 * 以表单方式发送POST请求
	 * 
	 * @param path
	 *            请求地址
	 * @param params
	 *            请求参数
	 * @return 响应内容
	 * @throws Exception
	 */
	protected static String post(String path, Map<String, String> params) throws Exception {
		try {

			StringBuilder entityBuilder = new StringBuilder("");
			// A null map throws here, unlike postSecure; an empty map gives an empty body.
			if (!params.isEmpty()) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// Keys are appended as they are and only values are URL-encoded, e.g. {a=1,
					// b="x y"} gives "a=1&b=x+y&", trimmed below to "a=1&b=x+y".
					entityBuilder.append(entry.getKey()).append('=');
					entityBuilder.append(URLEncoder.encode(entry.getValue(), "utf-8"));
					entityBuilder.append('&');
				}
				// Drops the trailing '&'; this runs only after at least one pair was appended, so
				// it never deletes from an empty builder.
				entityBuilder.deleteCharAt(entityBuilder.length() - 1);
			}
			// getBytes uses the platform default charset; values are already percent-encoded, so
			// only the raw keys depend on it.
			byte[] entity = entityBuilder.toString().getBytes();// 生成实体数据

			URL url = new URL(path);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();// 创建HttpURLConnection对象

			conn.setConnectTimeout(30 * 1000);// 设置连接超时 30s
			conn.setReadTimeout(30 * 1000);// 设置读取超时 30s
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The header must match the byte count written below, not the string length.
			conn.setRequestProperty("Content-Length", String.valueOf(entity.length));
			OutputStream outStream = conn.getOutputStream();
			outStream.write(entity);
			outStream.flush();
			outStream.close();
			// HttpURLConnection throws here for error statuses such as 404 or 500, so the branch
			// below only sees non-error codes and both arms read the body identically.
			InputStream is = conn.getInputStream();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return readStream(is);
			} else {
				return readStream(is);
			}
		} catch (Exception e) {
			// The stack trace is printed and the same exception rethrown, so callers still see the
			// failure.
			e.printStackTrace();
			throw e;
		}
	}

	protected static String postWithContext(String url, Map<String, String> map, Context mContext) throws Exception {
		try {
			// Uses UTF-8 and 50-second connect and read timeouts; postSecure multiplies the
			// seconds by 1000.
			return postSecure(url, map, "utf-8", 50, 50, mContext);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private static int keySize = 2048;

	private static String postSecure(String path, Map<String, String> params, String encoding, int connectTime, int readTime, Context mContext) throws Exception {

		try {

			StringBuilder entityBuilder = new StringBuilder("");
			// Null or empty params give an empty body instead of throwing.
			if (null != params && !params.isEmpty()) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					entityBuilder.append(entry.getKey()).append('=');
					entityBuilder.append(URLEncoder.encode(entry.getValue(), encoding));
					entityBuilder.append('&');
				}
				entityBuilder.deleteCharAt(entityBuilder.length() - 1);
			}
			LogUtil.debug("path=" + path + "  entityBuilder::::" + entityBuilder.toString());
			byte[] entity = entityBuilder.toString().getBytes();// 生成实体数据

			URL url = new URL(path);

			// The cast throws ClassCastException for a plain http URL, so a connection that
			// reaches the next line is always an HttpsURLConnection.
			currentConnection = (HttpsURLConnection) url.openConnection();// 创建HttpURLConnection对象
			if (currentConnection instanceof HttpsURLConnection) {
				// 密码
				String password = "KEYSTORE_PASSWORD_PLACEHOLDER";
				// 证书库类型 bks 或者 jks
				String keyStoreType = "BKS";

				// 生成ssl 对象
				SSLContext context = null;
				// 生成证书库对象
				KeyStore keyStore;
				// Any failure while loading the keystore or building the context is printed and
				// swallowed, and the request then continues with the connection's default socket
				// factory and hostname verifier.
				try {
					keyStore = KeyStore.getInstance(keyStoreType);

					char[] passwordChars = password.toCharArray();
					// 生成证书库对象 passwordChars密码（如果有的话）
					keyStore.load(mContext.getAssets().open("ca.bks"), passwordChars);
					// TrustManagerFactory 方式
					String algorithm = TrustManagerFactory.getDefaultAlgorithm();
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
					tmf.init(keyStore);
					context = SSLContext.getInstance("TLS");
					// The null key managers mean no client certificate is offered; only the trust
					// managers from the keystore decide which server certificates are accepted.
					context.init(null, tmf.getTrustManagers(), null);
					currentConnection.setSSLSocketFactory(context.getSocketFactory());
					currentConnection.setHostnameVerifier(hostnameVerifier);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Seconds are converted to milliseconds, e.g. 50 becomes 50000.
			currentConnection.setConnectTimeout(connectTime * 1000);// 设置连接超时

			currentConnection.setReadTimeout(readTime * 1000);// 设置读取超时

			currentConnection.setRequestMethod("POST");

			currentConnection.setDoOutput(true);
			currentConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			currentConnection.setRequestProperty("Content-Length", String.valueOf(entity.length));
			OutputStream outStream = currentConnection.getOutputStream();
			outStream.write(entity);
			outStream.flush();
			outStream.close();
			// Same status handling as post: error codes throw before the comparison is reached.
			InputStream is = currentConnection.getInputStream();
			if (currentConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return readStream(is);
			} else {
				return readStream(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/*
	 * 按系统默认规则校验主机名
	 */
	private static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			// The default verifier is looked up on each call, so it follows any later change to
			// the system default.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}

	};

	/**
	 * 获取输入流的字符串
	 * 
	 * @param in
	 *            输入流
	 * @return 字符串
	 * @throws Exception
	 */
	private static String readStream(InputStream in) throws Exception {
		// Reads in 2 KB chunks until read returns -1; a 5000-byte body takes at least three reads,
		// such as 2048, 2048 and 904 bytes.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[2 * 1024];
		int len = 0;
		while ((len = in.read(buffer, 0, buffer.length)) != -1) {
			bout.write(buffer, 0, len);
		}
		byte[] data = bout.toByteArray();
		// Decodes with the platform default charset; the stream is not closed here.
		return new String(data);
	}

}
