package com.tencent.abase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's native library, which implements URLRequest's four static native
 * callbacks and isn't here. A Robolectric shadow: each callback is printed with its arguments
 * (the body as text, the headers as the list) and kept in calls, as {name, arguments...}.
 */
@Implements(URLRequest.class)
public class ShadowURLRequest {
	public static final List<Object[]> calls = new ArrayList<Object[]>();

	private static void record(Object... call) {
		calls.add(call);
		System.out.println(Arrays.deepToString(call));
	}

	@Implementation
	protected static void nativeResponse(int errcode, long nativeDelegate, int status, String status_line, String url, String version, byte[] body, String[] headers) {
		record("nativeResponse", errcode, nativeDelegate, status, status_line, url, version, body == null ? null : new String(body, StandardCharsets.UTF_8), headers);
	}

	@Implementation
	protected static void nativeDownloadBegan(long delegate, int fileSize) {
		record("nativeDownloadBegan", delegate, fileSize);
	}

	@Implementation
	protected static void nativeDownloadProgress(long delegate, int currentSize, int totalSize) {
		record("nativeDownloadProgress", delegate, currentSize, totalSize);
	}

	@Implementation
	protected static void nativeDownloadFinish(long delegate, int errcode, int totalSize) {
		record("nativeDownloadFinish", delegate, errcode, totalSize);
	}
}
