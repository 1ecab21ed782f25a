/*
 * Tests each public call of URLRequest against an HttpServer started for every test on a free
 * local port. /echo reflects the method, path, X-sent header and body; /missing answers 404; /big
 * serves a fixed 64 KB payload and honours Range. Each test starts a request, then polls the
 * static calls list while idling the main Looper until the expected callback shows up. Because
 * that list is shared, setUp and next clear it between steps. holdBack lets a test freeze /big
 * partway through the body, so a download can be paused, cancelled or timed out there.
 */
package com.tencent.abase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives URLRequest as the engine's native code does, against a server on 127.0.0.1, and reads
 * the callbacks that the stand-in in stubs/ keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class URLRequestTest {
	private static final byte[] BIG = new byte[64 * 1024];
	static {
		// The seed is fixed so the payload is the same on every run, and varied enough that a
		// shifted or truncated copy fails assertArrayEquals.
		new Random(1).nextBytes(BIG);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String base;
	/** What the server received: "METHOD path header body" for /echo, the Range header for /big. */
	private final List<String> received = new CopyOnWriteArrayList<String>();
	/** When set, /big sends its first 8 KB from offset 0 and waits for it before the rest. */
	private volatile CountDownLatch holdBack;

	@Before
	public void setUp() throws IOException {
		// calls is static and outlives each test, so callbacks from an earlier test would
		// otherwise match here.
		ShadowURLRequest.calls.clear();
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each exchange its own thread, so a /big handler waiting on holdBack
		// doesn't block other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/echo", exchange -> {
			byte[] in = exchange.getRequestBody().readAllBytes();
			// getFirst gives null for an absent header, so a request without X-sent is recorded as
			// "POST /echo null abc".
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-sent") + " " + new String(in));
			exchange.getResponseHeaders().add("X-reply", "yes");
			// The length counts the five-character "echo:" prefix, so a body of "abc" answers with
			// 8 bytes.
			exchange.sendResponseHeaders(200, in.length + 5);
			exchange.getResponseBody().write(("echo:" + new String(in)).getBytes());
			exchange.close();
		});
		server.createContext("/missing", exchange -> {
			// A length of -1 sends the 404 with no body at all.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.createContext("/big", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			received.add(String.valueOf(range));
			// substring(6) skips "bytes=", so "bytes=8192-65536" starts at 8192.
			int start = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
			// The reply is 200 for a whole fetch or 206 for a range, and its length is what
			// remains: 65536 - 8192 = 57344 bytes.
			exchange.sendResponseHeaders(range == null ? 200 : 206, BIG.length - start);
			try (OutputStream out = exchange.getResponseBody()) {
				CountDownLatch gate = holdBack;
				// Only a ranged request from offset 0 is held back, which is how downloadFile asks
				// for a fresh file. getFile sends no Range and is never held. After the gate
				// opens, the rest is written from 8192.
				if (range != null && start == 0 && gate != null) {
					out.write(BIG, 0, 8192);
					out.flush();
					gate.await();
					start = 8192;
				}
				out.write(BIG, start, BIG.length - start);
			} catch (IOException | InterruptedException e) {
				// The client went away, as it does after reading only the length.
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Idles the main Looper, where the callbacks run, until count calls of that name have come. */
	private List<Object[]> await(String name, int count) throws InterruptedException {
		// The wait is capped at 10 s, so a callback that never comes fails the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Object[]> found = new ArrayList<Object[]>();
			for (Object[] call : ShadowURLRequest.calls) {
				if (call[0].equals(name)) {
					found.add(call);
				}
			}
			if (found.size() >= count) {
				return found;
			}
			Thread.sleep(10);
		}
		// fail throws an AssertionError, so the return below is never reached.
		fail("no " + name + " in " + ShadowURLRequest.calls.size() + " calls");
		return null;
	}

	private URLRequest request(String path) {
		URLRequest request = new URLRequest();
		// Distinct delegates, 7 for responses and 9 for downloads, let the assertions tell which
		// one each callback carried.
		assertEquals(0, request.initWithURL(base + path, 5000));
		request.setDelegate(7);
		request.setDownloadDelegate(9);
		return request;
	}

	/** The first call of that name, after which the kept calls are cleared for the next step. */
	private Object[] next(String name) throws InterruptedException {
		Object[] call = await(name, 1).get(0);
		// Clearing the list here keeps the next step's await from matching this step's call.
		ShadowURLRequest.calls.clear();
		return call;
	}

	@Test
	public void sendRequestReportsTheServersReply() throws Exception {
		URLRequest request = request("/echo");
		request.addHead("X-sent", "by-native");
		request.sendRequest();
		Object[] call = next("nativeResponse");
		// The order is name, error code, delegate, status, status line, URL, version, then the
		// body as text. A GET sends an empty body, so the echo is just "echo:".
		assertEquals(Arrays.asList("nativeResponse", 0, 7L, 200, "OK", base + "/echo", "HTTP/1.1", "echo:"), Arrays.asList(call).subList(0, 8));
		List<String> headers = Arrays.asList((String[]) call[8]);
		// Headers arrive as one flat array of names and values in turn, so a header's value sits
		// at its index + 1.
		assertEquals("yes", headers.get(headers.indexOf("X-reply") + 1));
		// The trailing space is the empty body of the GET.
		assertEquals("GET /echo by-native ", received.get(0));

		// Strings from native code are not interned: an empty path still means no file.
		request("/echo").sendRequest(new String(""));
		call = next("nativeResponse");
		assertEquals(Arrays.asList(0, 200, "echo:"), Arrays.asList(call[1], call[3], call[7]));
	}

	@Test
	public void postSendsTheBody() throws Exception {
		URLRequest request = request("/echo");
		request.setMethod("POST");
		request.setBody("abc".getBytes());
		request.sendRequest();
		Object[] call = next("nativeResponse");
		assertEquals(Arrays.asList(0, 200, "echo:abc"), Arrays.asList(call[1], call[3], call[7]));
		// Without addHead, X-sent is absent and shows as null.
		assertEquals("POST /echo null abc", received.get(0));
	}

	@Test
	public void postFileSendsTheFile() throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), "file bytes".getBytes());
		URLRequest request = request("/echo");
		request.postFile(file.getPath());
		Object[] call = next("nativeResponse");
		assertEquals(Arrays.asList(0, 200, "echo:file bytes"), Arrays.asList(call[1], call[3], call[7]));
		assertEquals("POST /echo null file bytes", received.get(0));

		// The same through setMethod and sendRequest, with strings as native code passes them
		request = request("/echo");
		// These copies are distinct objects equal to the literals, so the method and path must be
		// compared by content.
		request.setMethod(new String("POST"));
		request.sendRequest(new String(file.getPath()));
		call = next("nativeResponse");
		assertEquals(Arrays.asList(0, 200, "echo:file bytes"), Arrays.asList(call[1], call[3], call[7]));
	}

	@Test
	public void getFileWritesTheBodyToTheFile() throws Exception {
		File file = new File(tmp.getRoot(), "got");
		request("/big").getFile(file.getPath());
		Object[] call = next("nativeResponse");
		// The body comes back empty because it was written to the file instead.
		assertEquals(Arrays.asList(0, 200, ""), Arrays.asList(call[1], call[3], call[7]));
		assertArrayEquals(BIG, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadFileReportsBeganProgressAndFinish() throws Exception {
		File file = new File(tmp.getRoot(), "down");
		URLRequest request = request("/big");
		request.downloadFile(file.getPath());
		await("nativeDownloadFinish", 1);
		List<Object[]> calls = ShadowURLRequest.calls;
		// Began carries the whole size. The last progress before the finish reaches 65536 of
		// 65536, and the finish carries error code 0 and that size.
		assertArrayEquals(new Object[] {"nativeDownloadBegan", 9L, BIG.length}, calls.get(0));
		assertTrue(calls.size() > 2);
		assertArrayEquals(new Object[] {"nativeDownloadProgress", 9L, BIG.length, BIG.length}, calls.get(calls.size() - 2));
		assertArrayEquals(new Object[] {"nativeDownloadFinish", 9L, 0, BIG.length}, calls.get(calls.size() - 1));
		assertArrayEquals(BIG, Files.readAllBytes(file.toPath()));

		// A finished download can be fetched again
		calls.clear();
		// calls is the same static list, so the clear above empties it. A finish with code 0 and
		// the full size shows that a complete existing file is fetched again.
		request.downloadFile(file.getPath());
		assertArrayEquals(new Object[] {"nativeDownloadFinish", 9L, 0, BIG.length}, await("nativeDownloadFinish", 1).get(0));
	}

	/** Starts a download that the server holds back after 8 KB, stops it there and waits for its thread. */
	private URLRequest stopMidway(File file, boolean cancel) throws Exception {
		// Set before the request starts, so the handler reads the gate when this download arrives.
		holdBack = new CountDownLatch(1);
		URLRequest request = request("/big");
		request.downloadFile(file.getPath());
		// A first progress callback means the 8 KB chunk reached the client and the server now
		// waits at the gate.
		await("nativeDownloadProgress", 1);
		Thread task = null;
		// The worker thread is found by looking for a URLRequest$DownloadTask frame in every live
		// thread's stack, so it can be joined once it stops.
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : entry.getValue()) {
				if (frame.getClassName().endsWith("URLRequest$DownloadTask")) {
					task = entry.getKey();
				}
			}
		}
		if (cancel) {
			request.cancel();
		}
		else {
			request.pause();
		}
		// Opening the gate lets the server finish writing. The stopped task must end on its own,
		// and join waits up to 10 s for it.
		holdBack.countDown();
		task.join(10000);
		// Runs any callbacks the task posted before it ended.
		shadowOf(Looper.getMainLooper()).idle();
		return request;
	}

	@Test
	public void pauseThenDownloadFileResumesWithARange() throws Exception {
		File file = new File(tmp.getRoot(), "down");
		URLRequest request = stopMidway(file, false);
		List<Object[]> progress = await("nativeDownloadProgress", 1);
		// Index 2 is currentSize, the bytes on disk when the download paused, typically the 8192
		// held-back bytes.
		int written = (Integer) progress.get(progress.size() - 1)[2];
		assertTrue(written > 0 && written < BIG.length);
		request.downloadFile(file.getPath());
		assertArrayEquals(new Object[] {"nativeDownloadFinish", 9L, 0, BIG.length}, await("nativeDownloadFinish", 1).get(0));
		// The resumed request asks from the bytes already written up to the total size, for
		// example "bytes=8192-65536".
		assertEquals("bytes=" + written + "-" + BIG.length, received.get(received.size() - 1));
		// A paused download that resumes reports nativeDownloadBegan only once across both runs.
		assertEquals(1, await("nativeDownloadBegan", 1).size());
		assertArrayEquals(BIG, Files.readAllBytes(file.toPath()));

		// Fetched again after the resumed download, it starts over at the whole size
		ShadowURLRequest.calls.clear();
		request.downloadFile(file.getPath());
		assertArrayEquals(new Object[] {"nativeDownloadFinish", 9L, 0, BIG.length}, await("nativeDownloadFinish", 1).get(0));
		// Once the resumed download has finished, fetching again begins afresh and reports began
		// with the whole size.
		assertArrayEquals(new Object[] {"nativeDownloadBegan", 9L, BIG.length}, ShadowURLRequest.calls.get(0));
	}

	@Test
	public void cancelThenDownloadFileStartsOver() throws Exception {
		File file = new File(tmp.getRoot(), "down");
		URLRequest request = stopMidway(file, true);
		request.downloadFile(file.getPath());
		assertArrayEquals(new Object[] {"nativeDownloadFinish", 9L, 0, BIG.length}, await("nativeDownloadFinish", 1).get(0));
		// A cancelled download restarts from scratch, so began comes twice and the last Range
		// starts at 0.
		assertEquals(2, await("nativeDownloadBegan", 2).size());
		assertEquals("bytes=0-" + BIG.length, received.get(received.size() - 1));
		assertArrayEquals(BIG, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void errorsComeAsTheirCodes() throws Exception {
		assertEquals(-1, new URLRequest().initWithURL("not a url", 5000));

		URLRequest unknown = new URLRequest();
		unknown.initWithURL("http://nohost.invalid/a", 5000);
		unknown.setDelegate(7);
		unknown.sendRequest();
		// An unresolvable host gives error code 3 with status 0, an empty status line and version,
		// and null body and headers.
		assertArrayEquals(new Object[] {"nativeResponse", 3, 7L, 0, "", "http://nohost.invalid/a", "", null, null}, next("nativeResponse"));

		request("/missing").sendRequest();
		Object[] call = next("nativeResponse");
		// A 404 is reported through the status with error code 0, not as an error code.
		assertEquals(Arrays.asList(0, 404, "404"), Arrays.asList(call[1], call[3], call[7]));

		String missingFolder = new File(tmp.getRoot(), "no/such/file").getPath();
		request("/big").getFile(missingFolder);
		// A file that can't be opened gives error code 6, whether it is written by getFile or read
		// by postFile. downloadFile reports it as finish code 1 with size 0.
		assertEquals(6, next("nativeResponse")[1]);
		request("/echo").postFile(missingFolder);
		assertEquals(6, next("nativeResponse")[1]);
		request("/big").downloadFile(missingFolder);
		assertArrayEquals(new Object[] {"nativeDownloadFinish", 9L, 1, 0}, next("nativeDownloadFinish"));

		// A server that stalls mid-body times the download out
		holdBack = new CountDownLatch(1);
		URLRequest stalled = new URLRequest();
		// A 1000 ms timeout runs out while the server is held at the gate. The finish then carries
		// code 2 and the size already known from the length header.
		stalled.initWithURL(base + "/big", 1000);
		stalled.setDownloadDelegate(9);
		stalled.downloadFile(new File(tmp.getRoot(), "stalled").getPath());
		assertArrayEquals(new Object[] {"nativeDownloadFinish", 9L, 2, BIG.length}, next("nativeDownloadFinish"));
		// Opening the gate lets the held server thread end before tearDown stops the server.
		holdBack.countDown();
	}
}
