/*
 * Posts the login and pay forms to the gateway and parses its JSON answer into a NetResult. Both
 * calls go through post, which builds the address from the lp_gateway_url string resource and
 * sends every parameter value as text through HttpPoster. Errors from the post or from the JSON
 * parser reach the caller.
 */
package cn.mirero.support;

import android.content.Context;

import cn.mirero.processor.NetResult;
import cn.mirero.processor.ResUtil;
import cn.mirero.processor.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 网关接口: login and pay are posted to the gateway whose address is the string resource
 * "lp_gateway_url".
 */
public final class NetworkApi {

	private NetworkApi() {
	}

	public static NetResult login(Context context, Map<String, Object> params) throws Exception {
		return post(context, "login", params);
	}

	public static NetResult pay(Context context, Map<String, Object> params) throws Exception {
		return post(context, "pay", params);
	}

	/**
	 * @return the parsed answer, or null when the gateway gave none
	 */
	private static NetResult post(Context context, String path, Map<String, Object> params) throws Exception {
		// The path is appended directly, so the resource value must end with a slash; a base
		// ending in /gateway/ plus login gives /gateway/login.
		String url = context.getString(ResUtil.getResId(context, "lp_gateway_url", "string")) + path;
		Map<String, String> form = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			form.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		String answer = HttpPoster.postWithContext(url, form, context);
		if (StringUtil.isEmpty(answer)) {
			return null;
		}
		JSONObject json = new JSONObject(answer);
		NetResult result = new NetResult();
		// optString gives an empty string, and optJSONObject gives null, when the key is absent,
		// so a partial answer still produces a result.
		result.code = json.optString("code");
		result.message = json.optString("message");
		result.data = json.optJSONObject("data");
		return result;
	}
}
