/*
 * Downloads one URL into a caller-supplied OutputStream on an AsyncTask background thread and
 * reports progress, completion, failure or cancellation to a DownloadListener. start parses the
 * URL, guards against a second start with the synchronized state flag, and executes the task.
 * cancel asks the task to stop, and doInBackground notices this at its checkIfCancelled points.
 * Every listener call is posted through a Handler, so it runs on the looper of the thread that
 * built the instance rather than on the worker thread. A partial wake lock is held from
 * onPreExecute until onPostExecute or onCancelled.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import logging.Logger2;

public class AsyncDownload {
	
	private static final Logger2 LOG = new Logger2("AsyncDownload");
	
	/**
	 * Bound to the Looper of the thread that constructs this object, so that thread needs one, and
	 * all listener callbacks run there.
	 */
	private final Handler handler = new Handler();
		
	private final String url;
	
	private final AsyncDownload.DownloadListener listener;
	
	private final PowerManager.WakeLock wakeLock;
	
	/**
	 * Once the task runs, doInBackground closes this stream in its finally block, whether the
	 * download succeeds, fails or is cancelled.
	 */
	private final OutputStream output;
	
	/**
	 * Executed at most once, by start; the parsed URL is its single argument, read as urls[0].
	 */
	private final AsyncTask<URL, Void, Void> task = new AsyncTask<URL, Void, Void>() {
		
		private static final int PROGRESS_BEGIN		= 0;
		
		@Override 
		protected void onPreExecute() {
			LOG.i("onPreExecute");
			super.onPreExecute();
			// Keeps the CPU awake while the transfer runs. It is released in onPostExecute or onCancelled.
			wakeLock.acquire();
			// Posts 0 before any network work, so the listener sees the download begin even if the
			// connection later fails.
			handler.post(new Runnable(){
				@Override public void run() { listener.onDownloadProgressChanged(AsyncDownload.this, PROGRESS_BEGIN); }});
		}
		
		@Override 
        protected Void doInBackground(URL... urls) {
			LOG.i("doInBackground");
            InputStream input = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) urls[0].openConnection();
                connection.connect();
                // Cancellation is polled between blocking steps; checkIfCancelled throws
                // CancelledException, which skips every later listener call except the cancel
                // notice posted after the finally block.
                checkIfCancelled();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                int responseCode = connection.getResponseCode();
                checkIfCancelled();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                	String responseMessage = connection.getResponseMessage();
                	LOG.e("doInBackground invalid response code", responseCode, responseMessage, urls[0]);
                    handler.post(new Runnable(){
        				@Override public void run() { listener.onDownloadFailed(AsyncDownload.this, AsyncDownloadError.SERVER_ERROR); }});
                    return null;
                }

                reportProgress(PROGRESS_BEGIN);

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the url
                input = connection.getInputStream();
                byte buffer[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    checkIfCancelled();
                    total += count;
                    
                    // publishing the progress....
                    if (fileLength > 0) { // only if total length is known
                        // total is a long, so total * 100 does not overflow for large bodies; e.g.
                        // 2048 of 4096 bytes read reports 2048 * 100 / 4096 = 50.
                        reportProgress((int) (total * 100 / fileLength));
                    }
                    output.write(buffer, 0, count);
                }
                checkIfCancelled();
                // Flushing matters when output is buffered, as with AsyncFileDownload's
                // BufferedOutputStream, so the written bytes reach the target.
                output.flush();

                LOG.i("doInBackground download complete");
                handler.post(new Runnable(){
    				@Override public void run() { listener.onDownloadComplete(AsyncDownload.this); }});
                
            } 
            catch (IOException e) {
            	// Covers connect, response, read and write failures, including those raised by
            	// output; all are reported as CONNECTION_ERROR.
            	LOG.e("doInBackground", e.getMessage());
            	e.printStackTrace();
                handler.post(new Runnable(){
    				@Override public void run() { listener.onDownloadFailed(AsyncDownload.this, AsyncDownloadError.CONNECTION_ERROR); }});
            }
            catch (CancelledException e) {
            	// No failure callback here; the cancel notice is posted below, after the streams
            	// and connection are closed.
            	LOG.w("doInBackground download cancelled");
            }
            finally {
            	LOG.i("doInBackground closing");
                try {
                    if (input != null)
                        input.close();
                } 
                catch (IOException e) {
                	LOG.e("doInBackground close input error", e.getMessage());
                	e.printStackTrace();
                }
                
                try {
                    if (output != null)
                        output.close();
                } 
                catch (IOException e) {
                	LOG.e("doInBackground close output error", e.getMessage());
                	e.printStackTrace();
                }

                if (connection != null)
                    connection.disconnect();
            }
            // Checked after cleanup, so onDownloadCancelComplete is posted only once the streams
            // are closed and the connection is disconnected.
            if (isCancelled()) {
            	handler.post(new Runnable(){
    				@Override public void run() { listener.onDownloadCancelComplete(AsyncDownload.this); }});
            }
            
            return null;
        }
		
		private void reportProgress(final int progress) {
			handler.post(new Runnable() { 
				@Override public void run() { listener.onDownloadProgressChanged(AsyncDownload.this, progress); }});
		}

        @Override protected void onPostExecute(Void v) {
        	LOG.i("onPostExecute");
            // AsyncTask calls either this or onCancelled, not both, so the wake lock acquired in
            // onPreExecute is released once.
            wakeLock.release();
        }

        @Override protected void onCancelled() {
        	LOG.i("onCancelled");
            wakeLock.release();
        }
        
        class CancelledException extends Exception {
        }
        
        private void checkIfCancelled() throws CancelledException {
        	if (isCancelled()) {
        		throw new CancelledException();
        	}
        }
	};
	
	public AsyncDownload(String url, OutputStream output, Context context, AsyncDownload.DownloadListener listener) {
		this.url = url;
		this.output = output;
		this.listener = listener;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off; it is tagged
        // with this class's name.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
    }
	
	/**
	 * A malformed URL returns INVALID_URL_ERROR before state is touched, leaving the task
	 * unexecuted.
	 */
	public AsyncStartDownloadResult start() {
		final URL url;
		try {
			url = new URL(this.url);
		} 
		catch (MalformedURLException e) {
			LOG.e("begin", e.getMessage());
			e.printStackTrace();
			return AsyncStartDownloadResult.INVALID_URL_ERROR;
		}


		AsyncStartDownloadResult result = null;

		// started is set only here and never cleared, so each instance downloads at most once;
		// later calls get DOWNLOAD_IN_PROGRESS even after the first download finished.
		synchronized (state) {
			if (state.started) {
				// can't download the same thing simultaneously per an instance of AsyncDownload
				LOG.e("begin already started");
				result = AsyncStartDownloadResult.DOWNLOAD_IN_PROGRESS;
			} 
			else {
				LOG.i("begin starting download", this.url);
				state.started = true;
				task.execute(url);
				result = AsyncStartDownloadResult.SUCCESS;
			}
		}


		return result;
	}
	
	public void cancel() {
		LOG.i("cancel");
		// Passing true lets AsyncTask interrupt the worker thread; onCancelled then runs instead
		// of onPostExecute.
		task.cancel(true);
	}
	
    public interface DownloadListener {
    	void onDownloadProgressChanged(AsyncDownload asyncDownload, int progress);
    	void onDownloadFailed(AsyncDownload asyncDownload, AsyncDownloadError error);
    	void onDownloadComplete(AsyncDownload asyncDownload);
    	void onDownloadCancelComplete(AsyncDownload asyncDownload);
    }
    
	public enum AsyncDownloadError { 
		SERVER_ERROR, CONNECTION_ERROR }
		
	/**
	 * FILE_ERROR is returned by AsyncFileDownload.start, not by this class.
	 */
	public enum AsyncStartDownloadResult {
		SUCCESS, DOWNLOAD_IN_PROGRESS, FILE_ERROR, INVALID_URL_ERROR;
		public boolean success() { return this == SUCCESS; }
	};

	/**
	 * Its instance is the lock in start, so checking and setting started happen atomically across
	 * threads.
	 */
	private final class DownloadState {
		boolean started;
	}
	
	private final DownloadState state = new DownloadState();

	/**
	 * AsyncStringDownload reads the collected bytes through this after completion.
	 */
	public OutputStream getOutputStream() {
		return output;
	}
	
}
