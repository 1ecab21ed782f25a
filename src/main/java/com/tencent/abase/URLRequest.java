/*
 * Wraps one HttpURLConnection per instance on behalf of native code, which is identified by the
 * long delegate handles. initWithURL must run first: it opens the connection and creates the
 * Handler that the setters, workers and callbacks all rely on. sendRequest runs a RequestTask on a
 * new thread that sends a body or file, fills the URLResponse from headers, status and stream,
 * then posts a message so the Handler calls nativeResponse. downloadFile runs a DownloadTask that
 * sizes the target file and fetches ranges into it, reporting began, progress and finish the same
 * way. The volatile mState is shared with callers, so pause and cancel can stop the read loops.
 */
package com.tencent.abase;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class URLRequest {
	private URLResponse  response;
	private URL reqConnURL;
	private HttpURLConnection urlConn;
	private String method;
	private byte[] body;
	private long delegate;
	private long mDownloadDelegate;
	private String getFilePath;
	private String postFilePath;
	private int mFileSize = 0;
	private int mFileCurrentSize = 0;
	private int timeout;
	/**
	 * Written by pause, cancel and the workers on different threads and read inside the read
	 * loops, hence volatile.
	 */
	private volatile int mState = INIT;
	private String mFileName;
	private int mErrorCode;
	private Handler mHandler;
	
	private static final String TAG = "ABase";
	
	/**
	 * INIT means idle or cancelled, so the next download starts from zero. PAUSE keeps
	 * mFileCurrentSize so the next download resumes from it.
	 */
	private static final int INIT  = 1;
	private static final int DOWNLOADING = 2;
	private static final int PAUSE = 3;
	private static final int CANCEL = 4;
	
	/**
	 * Codes for the messages posted by the workers; the Handler built in createHandler turns each
	 * one into a native call.
	 */
	private static final int MSG_DOWNLOAD_BEGAN = 1;
	private static final int MSG_DOWNLOAD_PROCESS = 2;
	private static final int MSG_DOWNLOAD_FINISHED = 3;
	private static final int MSG_DATA_SUCC = 4;
	private static final int MSG_DATA_FAILED = 5;
	
	/**
	 * Result codes handed to native code as errcode.
	 */
	private static final int ABASE_WWW_SUCC             =  0;
	private static final int ABASE_WWW_FAILED         =  1;
	private static final int ABASE_WWW_TIMEOUT        =  2;
	private static final int ABASE_WWW_UNKNOWNHOST    =  3;
	private static final int ABASE_WWW_UNSUPPORTEDURL =  4;
	private static final int ABASE_WWW_NETWORKEXCEPTION =  5;
	private static final int ABASE_WWW_IOEXCEPTION =  6;
	
	public URLRequest(){
	}
	
	/**
	 * Returns -1 if the URL cannot be parsed, the connection cannot be opened or the method is
	 * rejected. tm is used as both connect and read timeout, in milliseconds.
	 */
	public int initWithURL(String URL, int tm) {
		response = new URLResponse();
		response.URL = URL;
		method = "GET";
		timeout = tm;
		try {
			reqConnURL = new URL(response.URL);
		}
		catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		if (reqConnURL == null) {
			Log.e(TAG, "reqConnURL");
			return -1;
		}
		else {
			try {
				urlConn = (HttpURLConnection) reqConnURL.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			Log.i(TAG, "After open Connection With URL:"+URL);
			if (urlConn == null) {
				Log.i(TAG, "urlConn == null");
				return -1;
			}
			else {
				try {
					urlConn.setRequestMethod(method);
				} catch (ProtocolException e) {
					e.printStackTrace();
					return -1;
				}
				urlConn.setReadTimeout(tm);
				if (method == "POST") {
					urlConn.setDoOutput(true);
					urlConn.setUseCaches(false);
				}
				urlConn.setConnectTimeout(tm);
				// A Handler built with no Looper argument binds to the calling thread's Looper, so
				// all native callbacks run on the thread that called initWithURL. That thread must
				// have a Looper.
				createHandler();
				return ABASE_WWW_SUCC;
			}
		}	
	}

	private void createHandler() {
		// Fields are read when a message is handled, not when it is posted, so progress callbacks
		// can report sizes that have moved on since the post.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_DOWNLOAD_BEGAN:
					nativeDownloadBegan(mDownloadDelegate, mFileSize);
					break;
				case MSG_DOWNLOAD_PROCESS:
					nativeDownloadProgress(mDownloadDelegate, mFileCurrentSize, mFileSize);
					break;
				case MSG_DOWNLOAD_FINISHED:
					nativeDownloadFinish(mDownloadDelegate, mErrorCode, mFileSize);
					break;
		        case MSG_DATA_SUCC:
		        {
					ArrayList<String> list = new ArrayList<String>();
					// Flattens the headers into alternating key and value entries and drops pairs
					// with a null part; {"Content-Type":"text/html"} becomes
					// ["Content-Type","text/html"].
					Iterator<Map.Entry<String, String>> piter = response.headers.entrySet().iterator();
					while (piter.hasNext()) {
						Map.Entry<String, String> entry = piter.next();
						String key = entry.getKey();
						String value = entry.getValue();
						if (value != null && key != null) {
							list.add(key);
							list.add(value);
						}
					}
					String[] mHeader = list.toArray(new String[0]);
					nativeResponse(mErrorCode, delegate, response.status, response.statusMsg, response.URL, response.version, response.body, mHeader);
		        }
		        break;
		        case MSG_DATA_FAILED:
		        	// The failure path passes status 0, empty status and version strings, and null
		        	// body and headers; only the error code and URL carry information.
		        	nativeResponse(mErrorCode, delegate, 0, "", response.URL, "", null, null);
		        	break;
				}
			}
		};
	}

	/**
	 * A non-empty filename makes RequestTask stream the response body into that file instead of
	 * memory.
	 */
	public void getFile(String filename){
		setMethod("GET");
		sendRequest(filename);
	}
	
	/**
	 * The file's bytes are sent as the request body unless setBody supplied bytes, which take
	 * precedence.
	 */
	public void postFile(String filename){
		setMethod("POST");
		sendRequest(filename);
	}
	
	/**
	 * An empty filename keeps the response body in memory.
	 */
	public void sendRequest(){
		method = "GET";
		sendRequest("");
	}
	
	public void sendRequest(String filename){
		// Each call starts a new thread, and all of them share this instance's connection and
		// response.
		Thread t = new Thread(new RequestTask(filename));
		t.start();
	}
	
	/**
	 * mErrorCode is stored before the post because the Handler reads it only when it handles the
	 * message.
	 */
	public void response2cpp(final int retCode) {
		mErrorCode = retCode;
		Log.i(TAG, "url[" + response.URL + "]response2cpp with result :" + retCode);
		if (retCode != ABASE_WWW_SUCC) {
			mHandler.sendEmptyMessage(MSG_DATA_FAILED);
		}
		else {
			mHandler.sendEmptyMessage(MSG_DATA_SUCC);
		}
	}
	
	/**
	 * A rejected method is only logged, and the field still takes the new value. POST also enables
	 * output and turns off caching on the connection.
	 */
	public void setMethod(String meth){
		method = meth;
		try {
			urlConn.setRequestMethod(meth);
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
		if ("POST".equals(meth)) {
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
		}
	}
	
	public void setDelegate(long _delegate){
		delegate = _delegate;
	}
	
	public void setDownloadDelegate(long _delegate){
		mDownloadDelegate = _delegate;
	}
	
	/**
	 * Must be called before the request is sent; HttpURLConnection rejects request properties once
	 * it is connected.
	 */
	public void addHead(String key,String value){
		urlConn.setRequestProperty(key, value);
	}
	
	public void setBody(byte[] _body){
		body = _body;
	}
	
	
	class RequestTask implements Runnable{
	        private String filepath;
	        public RequestTask(String path){
	        	filepath = path;
	        }
			public void run() {
				// A cancel() after this point sets INIT, which makes the body read loop return
				// with no callback.
				mState = DOWNLOADING;
				FileOutputStream fos = null;
				FileInputStream fis  = null;
				File f = null;
				// createNewFile leaves an existing file in place, but FileOutputStream then
				// truncates it to zero.
				if(!"".equals(filepath) && "GET".equals(method)){
					f = new File(filepath);
					try {
						f.createNewFile();
						fos = new FileOutputStream(f);
					} catch (IOException e) {
						Log.e(TAG,"Get File With Create File Error");
						e.printStackTrace();
						response2cpp(ABASE_WWW_IOEXCEPTION);
						return;
					}
				}
				
				if(!"".equals(filepath) && "POST".equals(method)){
					try {
						fis = new FileInputStream(filepath);
					} catch (FileNotFoundException e) {
						Log.e(TAG,"Post File With Open File Error");
						e.printStackTrace();
						response2cpp(ABASE_WWW_IOEXCEPTION);
						return;
					}
				}
				
				try {
					// A body set with setBody is written whatever the method or filename.
					if (body != null) {
						OutputStream os = new BufferedOutputStream(urlConn.getOutputStream());
						os.write(body);
						os.flush();
						os.close();
					}
					else{
						
						if(!"".equals(filepath) && "POST".equals(method) && fis != null){
							byte[] data = new byte[1024];
							int len = 0;
							OutputStream os = new BufferedOutputStream(urlConn.getOutputStream());
							while (true) {
								len = fis.read(data);
								if (len == -1) {
									break;
								}
								os.write(data, 0, len);
								os.flush();
							}
							os.close();
							fis.close();
						}
						else{
							// With nothing to send, connect() is called explicitly so the header
							// read below has a live exchange.
							if (urlConn == null) {
								Log.e(TAG, "urlConn is null");
								return;
							}
							else{
								urlConn.connect();
							}
						}
					}
				} catch (UnknownHostException e) {
					Log.i(TAG, "UnknownHost");
					response2cpp(ABASE_WWW_UNKNOWNHOST);
					return;
				} catch (SocketTimeoutException e) {
					Log.i(TAG, "SocketTimeoutException");
					response2cpp(ABASE_WWW_TIMEOUT);
					return;
				} catch (IOException e){
					Log.i(TAG, "IOException");
					e.printStackTrace();
					response2cpp(ABASE_WWW_IOEXCEPTION);
					return;
				}
				
				// Values of a repeated header are joined with no separator; two values "a=1" and
				// "b=2" become "a=1b=2".
				Map<String, List<String>> headers = urlConn.getHeaderFields();
				// No message is posted on this path, so native code receives no response callback.
				if (headers == null || headers.entrySet() == null) {
					Log.e(TAG, "headerFields == null || headerFields.entrySet() == null");
					return;
				}
				
				Iterator<Map.Entry<String, List<String>>> piter = headers.entrySet().iterator();
				while (piter.hasNext()) {
					Map.Entry<String, List<String>> entry = piter.next();
					String key = entry.getKey();
					List<String> value = entry.getValue();
					
					String mVal = "";
					if (value != null) {
						for (String v : value) {
							mVal += v;
						}
					}
					// The entry without a key is the status line
					if (key == null) {
						// The first space-separated token of the status line is the version;
						// "HTTP/1.1 200 OK" gives "HTTP/1.1".
						String[] statusLineParts = mVal.split("\\ ");
						response.version = statusLineParts[0];
					}
					else {
						response.headers.put(key, mVal);
					}
				}
				try {
					response.status = urlConn.getResponseCode();
				} catch (IOException e) {
					e.printStackTrace();
					// Status 0 marks a response code that could not be read.
					response.status = 0;
				}
				try {
					response.statusMsg = urlConn.getResponseMessage();
				} catch (IOException e) {
					e.printStackTrace();
					response.statusMsg = "No Status Message!";
				}
				InputStream is = null;
				// Error statuses make getInputStream throw FileNotFoundException. A 404 is
				// reported as success with the body "404"; any other such status is reported as
				// success with response.body unchanged.
				try {
					is = new BufferedInputStream(urlConn.getInputStream());
				} catch (FileNotFoundException e) {
					if (response.status == HttpURLConnection.HTTP_NOT_FOUND) {
						response.body = "404".getBytes();
						response2cpp(ABASE_WWW_SUCC);
						return;
					}
					Log.e(TAG, "response status = " + response.status + " " + response.statusMsg);
					Log.e(TAG, "" + urlConn.getErrorStream());
					e.printStackTrace();
					response2cpp(ABASE_WWW_SUCC);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					response2cpp(ABASE_WWW_FAILED);
					return;
				}
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				int len = 0;
				byte[] mData = new byte[1024];
				try
				{
					// Reads 1 KB chunks and sends each to the file or the memory buffer. Only INIT
					// (cancel) ends the loop early; PAUSE does not stop it.
					while(true){
						len = is.read(mData);
						if(len == -1){
							break;
						}
						if(fos == null){
							bs.write(mData,0,len);
						}
						else{
							fos.write(mData,0,len);
						}
						if(mState == INIT){
							return;
						}
					}
					is.close();
					urlConn.disconnect();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					response2cpp(ABASE_WWW_IOEXCEPTION);
					return;
				}

				try {
					bs.flush();
					bs.close();
				} catch (IOException e) {
					Log.e(TAG,"ByteArrayOutputStream Exception");
					return;
				}
				// When the body went to a file, bs received nothing, so the reported body is
				// empty.
				response.body = bs.toByteArray();
				Log.i(TAG,"Java body size is " + response.body.length);
				if(!"".equals(filepath) && "GET".equals(method) && fos != null)
				{
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				response2cpp(ABASE_WWW_SUCC);
			}	
	}
	
	/**
	 * Ignored while a download is running. From INIT it starts over; after pause it resumes at
	 * mFileCurrentSize.
	 */
	public void downloadFile(String filename){
		mFileName = filename;
		if(mState != DOWNLOADING){
		    Thread t = new Thread(new DownloadTask());
		    t.start();
		}
	}
	
	/**
	 * The worker stops after its current chunk and leaves mFileCurrentSize in place, so the next
	 * downloadFile resumes there.
	 */
	public void pause(){
		mState = PAUSE;
	}
	
	/**
	 * Zeroing the counters makes the next downloadFile request from byte 0.
	 */
	public void cancel(){
		mState = INIT;
		mFileCurrentSize = 0;
		mFileSize = 0;
	}
	
	/**
	 * Learns the total size from the connection opened in initWithURL and presizes the file to it.
	 * If the length is unknown (-1), it returns false with no message posted, so nothing further
	 * happens.
	 */
	private boolean initDownload(){
		boolean downloadFile = false;
		try{
			mFileCurrentSize = 0;
			File file = new File(mFileName);
			if(!file.exists()){
				file.createNewFile();
			}
			RandomAccessFile randomFile = new RandomAccessFile(file,"rwd");
			mFileSize = urlConn.getContentLength();
			if(mFileSize == -1){
				Log.i(TAG,"get fileSize Fail");
				randomFile.close();
			}
			else{
				Log.i(TAG,"fileSize" + mFileSize);
				randomFile.setLength(mFileSize);
				randomFile.close();
				urlConn.disconnect();
				mHandler.sendEmptyMessage(MSG_DOWNLOAD_BEGAN);
				downloadFile = true;
			}
		}catch (UnknownHostException e) {
			Log.i(TAG, "UnknownHost");
			mErrorCode = ABASE_WWW_UNKNOWNHOST;
			mHandler.sendEmptyMessage(MSG_DOWNLOAD_FINISHED);
		} catch (SocketTimeoutException e) {
			Log.i(TAG, "SocketTimeoutException");
			mErrorCode = ABASE_WWW_TIMEOUT;
			mHandler.sendEmptyMessage(MSG_DOWNLOAD_FINISHED);
		} catch (Exception e) {
			mErrorCode = ABASE_WWW_FAILED;
			mHandler.sendEmptyMessage(MSG_DOWNLOAD_FINISHED);
			e.printStackTrace();
		}
		return downloadFile;
	}
	
	 class DownloadTask implements Runnable{

			public void run() {
				// Only an idle download is sized first; a paused one skips straight to fetching.
				boolean initialized = false;
				if(mState == INIT){
					initialized = initDownload();
				}
				if(mState != INIT || initialized)
				{
					mState = DOWNLOADING;
					InputStream is = null;
					RandomAccessFile randomFile = null;
					// This run's own connection, so the field keeps the response whose length
					// initDownload reads when a download starts over.
					HttpURLConnection urlConn = null;
					long pos = 0;
					try{
					
						urlConn = (HttpURLConnection) reqConnURL.openConnection();
					    urlConn.setConnectTimeout(timeout);
					    urlConn.setReadTimeout(timeout);
					   
					    urlConn.setRequestMethod("GET");
					    pos = mFileCurrentSize;
					    // Resume from the bytes already written
					    urlConn.setRequestProperty("Range","bytes=" + pos + "-" + mFileSize);
					    randomFile = new RandomAccessFile(mFileName,"rwd");
					    randomFile.seek(pos);
					    is = urlConn.getInputStream();
					    // Each 6 KB chunk written is followed by a progress message.
					    byte[] buf = new byte[6 * 1024];
					    int len = 0;
					    while(true){
					    	len = is.read(buf);
					    	if(len == -1){
					    		// End of stream returns the state to INIT, so a later downloadFile
					    		// begins a fresh download.
					    		mErrorCode = ABASE_WWW_SUCC;
					    		mState = INIT;
					    		mHandler.sendEmptyMessage(MSG_DOWNLOAD_FINISHED);
					    		break;
					    	}
					    	randomFile.write(buf,0,len);
					    	mFileCurrentSize += len;
					    	mHandler.sendEmptyMessage(MSG_DOWNLOAD_PROCESS);
					    	// Breaking on PAUSE leaves the state as PAUSE and posts no finish
					    	// message; breaking on INIT means cancel() already reset the counters.
					    	if(mState == PAUSE || mState == INIT){
					    		break;
					    	}
					    }
					}catch (UnknownHostException e) {
						Log.i(TAG, "UnknownHost");
						mErrorCode = ABASE_WWW_UNKNOWNHOST;
						mState = INIT;
						mHandler.sendEmptyMessage(MSG_DOWNLOAD_FINISHED);
					} catch (SocketTimeoutException e) {
						Log.i(TAG, "SocketTimeoutException");
						mErrorCode = ABASE_WWW_TIMEOUT;
						mState = INIT;
						mHandler.sendEmptyMessage(MSG_DOWNLOAD_FINISHED);
					} catch (IOException e){
						Log.i(TAG, "IOException");
						e.printStackTrace();
						mErrorCode = ABASE_WWW_IOEXCEPTION;
						mState = INIT;
						mHandler.sendEmptyMessage(MSG_DOWNLOAD_FINISHED);
					} finally {
						try {
							if (is != null) {
								is.close();
							}
					        // Disconnects this run's own connection; the field connection was
					        // disconnected in initDownload.
					        urlConn.disconnect();
							if (randomFile != null) {
								randomFile.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}	
					}
				}
			}

     }
	
	/**
	 * Static native entry points; the delegate argument tells native code which request or
	 * download the callback belongs to.
	 */
	public static native void nativeResponse(int errcode, long nativeDelegate, int status, String status_line, String url, String version, byte[] body, String[] headers);
	public static native void nativeDownloadBegan(long delegate, int fileSize);
	public static native void nativeDownloadProgress(long delegate,int currentSize,int totalSize);
	public static native void  nativeDownloadFinish(long delegate,int errcode, int totalSize);
}
