/*
 * Downloads a URL into memory and delivers its body as a String to a StringDownloadListener. The
 * constructor builds a single AsyncDownload over a ByteArrayOutputStream, so start succeeds once
 * per instance and later calls get DOWNLOAD_IN_PROGRESS. Events are posted again through this
 * object's Handler, and cancellation is only logged.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;

import logging.Logger2;

public class AsyncStringDownload {
	
	private static final Logger2 LOG = new Logger2("AsyncStringDownload");
	
	private final Handler handler = new Handler();
	
	private final AsyncStringDownload.StringDownloadListener listener;

	private final AsyncDownload download;
	
	private final AsyncDownload.DownloadListener downloadListener = new AsyncDownload.DownloadListener() {
		
		@Override public void onDownloadProgressChanged(AsyncDownload asyncDownload, final int progress) {
			LOG.i("<< onDownloadProgressChanged", progress);
			handler.post(new Runnable(){
				@Override public void run() { listener.onProgressChanged(AsyncStringDownload.this, progress); }});
		}
		
		@Override public void onDownloadFailed(AsyncDownload asyncDownload, final AsyncDownload.AsyncDownloadError error) {
			LOG.e("<< onDownloadFailed", error);
			handler.post(new Runnable(){
				@Override public void run() { listener.onFailed(AsyncStringDownload.this, error); }});
		}
		
		@Override public void onDownloadComplete(AsyncDownload asyncDownload) {
			LOG.i("<< onDownloadComplete");
			// The cast holds because this is the ByteArrayOutputStream passed in the constructor;
			// closing a ByteArrayOutputStream has no effect, so its bytes stay readable after
			// doInBackground closes it.
			final ByteArrayOutputStream byteOutputStream = (ByteArrayOutputStream) asyncDownload.getOutputStream();
			// Decodes with the platform default charset, and the whole body is held in memory
			// twice, once as bytes and once as the string.
			final String string = new String(byteOutputStream.toByteArray());
			handler.post(new Runnable(){
				@Override public void run() { listener.onComplete(AsyncStringDownload.this, string); }});
		}

		@Override public void onDownloadCancelComplete(AsyncDownload asyncDownload) { 
			LOG.i("<< onDownloadCancelComplete"); 
		}
	};

	public AsyncStringDownload(String url, Context context, StringDownloadListener listener) {
		this.listener = listener;
		download = new AsyncDownload(url, new ByteArrayOutputStream(), context, downloadListener);
	}
	
	public AsyncDownload.AsyncStartDownloadResult start() {
		LOG.i("begin");
		return download.start();
	}
	
	public interface StringDownloadListener {
    	void onProgressChanged(AsyncStringDownload asyncStringDownload, int progress);
    	void onFailed(AsyncStringDownload asyncStringDownload, AsyncDownload.AsyncDownloadError error);
    	void onComplete(AsyncStringDownload asyncStringDownload, String string);
    }
}
