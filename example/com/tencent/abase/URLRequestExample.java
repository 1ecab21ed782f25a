/*
 * Runs one URLRequest call from the command line, taking its URL, call, path, body, header and
 * timeout from system properties. It then idles the main Looper until the callback that ends that
 * call is recorded, or until a deadline passes.
 */
package com.tencent.abase;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's run command: plays the engine's native caller for one call of URLRequest, with
 * Robolectric as the Android host, and shows the callbacks that the stand-in in stubs/ prints.
 *   mvn -q test -Dtest=URLRequestExample -Durl=URL [-Dcall=sendRequest|getFile|postFile|downloadFile]
 *       [-Dpath=FILE] [-Dbody=TEXT, POSTed by sendRequest] [-Dheader=Name:value] [-Dtimeout=MS]
 */
@RunWith(RobolectricTestRunner.class)
public class URLRequestExample {
	@Test
	public void run() throws InterruptedException {
		String call = System.getProperty("call", "sendRequest");
		String path = System.getProperty("path", "");
		String body = System.getProperty("body");
		String header = System.getProperty("header");
		// Integer.getInteger falls back to 5000 when the property is unset or not a number. The
		// same value is both the request timeout and part of the wait below.
		int timeout = Integer.getInteger("timeout", 5000);
		URLRequest request = new URLRequest();
		int ret = request.initWithURL(System.getProperty("url"), timeout);
		System.out.println("initWithURL: " + ret);
		// A non-zero result means the URL was refused, for example -1 for text that isn't a URL,
		// so no callback will ever come.
		if (ret != 0) {
			return;
		}
		request.setDelegate(1);
		request.setDownloadDelegate(2);
		if (header != null) {
			// The header is split at the first colon, so "X-a: b:c" gives the name X-a and the
			// value b:c. The property must contain a colon.
			int colon = header.indexOf(':');
			request.addHead(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
		}
		// A download ends with nativeDownloadFinish. Every other call ends with nativeResponse.
		String last = "nativeResponse";
		if (call.equals("getFile")) {
			request.getFile(path);
		}
		else if (call.equals("postFile")) {
			request.postFile(path);
		}
		else if (call.equals("downloadFile")) {
			request.downloadFile(path);
			last = "nativeDownloadFinish";
		}
		else {
			if (body != null) {
				request.setMethod("POST");
				request.setBody(body.getBytes());
			}
			request.sendRequest();
		}
		// The wait allows a minute beyond the request timeout, so the default 5000 ms waits up to
		// 65 s.
		long end = System.currentTimeMillis() + timeout + 60000;
		while (System.currentTimeMillis() < end) {
			// Callbacks run on the main Looper, which only advances when it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			int n = ShadowURLRequest.calls.size();
			// Only the latest recorded call is checked, so progress callbacks that come before the
			// finish don't end the wait.
			if (n > 0 && ShadowURLRequest.calls.get(n - 1)[0].equals(last)) {
				return;
			}
			Thread.sleep(10);
		}
		System.out.println("No " + last + " came.");
	}
}
