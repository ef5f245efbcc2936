/*
 * Plain holder that NetworkApi.post fills from the gateway's JSON answer.
 */
package cn.mirero.processor;

import org.json.JSONObject;

/**
 * 网关应答: {"code","message","data"}
 */
public class NetResult {
	public String code;
	public String message;
	public JSONObject data;
}
