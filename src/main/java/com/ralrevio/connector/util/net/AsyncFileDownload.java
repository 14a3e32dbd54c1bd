/*
 * Downloads a URL into a local file by wrapping AsyncDownload around a buffered FileOutputStream
 * and relays its events to a FileDownloadListener. start recreates the file and its parent
 * directories, builds a fresh AsyncDownload on each call, and records it in the holder so cancel
 * can reach it. Failure and cancellation delete the partial file, and completion hands the file to
 * the listener. Callbacks are posted again through this object's own Handler, so they reach the
 * listener on the looper of the thread that built it.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import logging.Logger2;

public class AsyncFileDownload {
	
	private static final Logger2 LOG = new Logger2("AsyncFileDownload");
	
	private final Handler handler = new Handler();
	
	private final File file;
	
	private final String url;
	
	private final FileDownloadListener listener;
	
	/**
	 * Each callback already arrives on a looper thread through AsyncDownload's handler and is
	 * posted once more through this object's handler.
	 */
	private final AsyncDownload.DownloadListener downloadListener = new AsyncDownload.DownloadListener() {
		
		@Override public void onDownloadProgressChanged(AsyncDownload asyncDownload, final int progress) {
			LOG.i("<< onDownloadProgressChanged", progress);
			handler.post(new Runnable(){
				@Override public void run() { listener.onProgressChanged(AsyncFileDownload.this, progress); }});
		}
		
		@Override public void onDownloadFailed(AsyncDownload asyncDownload, final AsyncDownload.AsyncDownloadError error) {
			LOG.i("<< onDownloadFailed", error);
			// Removes the partly written file, so a failed download leaves nothing at the path.
			file.delete();
			handler.post(new Runnable(){
				@Override public void run() { listener.onFailed(AsyncFileDownload.this, error); }});
		}
		
		@Override public void onDownloadComplete(AsyncDownload asyncDownload) {
			LOG.i("<< onDownloadComplete");
			handler.post(new Runnable(){
				@Override public void run() { listener.onComplete(AsyncFileDownload.this, file); }});
		}

		@Override public void onDownloadCancelComplete(AsyncDownload asyncDownload) {
			LOG.i("<< onDownloadCancelComplete");
			// Cancellation also deletes the file but notifies the listener of nothing, because
			// FileDownloadListener has no cancel callback.
			file.delete();
		}

		
	};
	
	private final Context context;
	
	public AsyncFileDownload(String url, File file, Context context, 
			FileDownloadListener listener) {
		this.url = url;
		this.file = file;
		this.context = context;
		this.listener = listener;
	}
	
	public AsyncDownload.AsyncStartDownloadResult start() {
		// Clearing any old file means each download starts from an empty file.
		if (file.exists()) {
			LOG.i("begin deleting", file);
			file.delete();
		}
		
		try {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		catch (IOException e) {
			LOG.e("begin create file FAILED", e.getMessage());
			e.printStackTrace();
			return AsyncDownload.AsyncStartDownloadResult.FILE_ERROR;
		}
		
		final OutputStream outputStream;
		try {
			// Buffered, so AsyncDownload's final flush and close are what push the last bytes to
			// disk.
			outputStream = new BufferedOutputStream(new FileOutputStream(file));				
		}
		catch (FileNotFoundException e) {
			LOG.e("begin open output stream FAILED", e.getMessage());
			e.printStackTrace();
			return AsyncDownload.AsyncStartDownloadResult.FILE_ERROR;
		}
		
		final AsyncDownload download = 
			new AsyncDownload(url, outputStream, context, downloadListener);
		
		// Published under the holder lock because cancel may read it from another thread; a later
		// start replaces the reference, so cancel only reaches the newest download.
		synchronized (holder) {
			holder.download = download;	
		}

		return download.start();
	}
	
	public void cancel() {
		LOG.i("cancel");
		AsyncDownload download;
		synchronized (holder) {
			download = holder.download;
		}

		// Stays null until a start call has created a download; until then cancel does nothing.
		if (download != null) {
			download.cancel();
		}
	}
	
    public interface FileDownloadListener {
    	void onProgressChanged(AsyncFileDownload asyncFileDownload, int progress);
    	void onFailed(AsyncFileDownload asyncFileDownload, AsyncDownload.AsyncDownloadError error);
    	void onComplete(AsyncFileDownload asyncFileDownload, File file);
    }
    
    private static class DownloadHolder {
		AsyncDownload download;
	}

	private final DownloadHolder holder = new DownloadHolder();
}
