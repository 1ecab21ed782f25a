/*
 * Holds the parts of one HTTP reply: URL, status code and message, version, body bytes and
 * headers.
 */
package com.tencent.abase;

import java.util.HashMap;
import java.util.Map;

/**
 * What one request brought back; URLRequest fills it and hands it to nativeResponse.
 */
public class URLResponse {
	public String URL;
	public int status;
	public String statusMsg;
	public String version;
	public byte[] body;
	public Map<String, String> headers = new HashMap<String, String>();
}
