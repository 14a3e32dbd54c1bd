/*
 * Sends key/value form data over HTTP in Android background tasks and reports the outcome to an
 * optional callback on the main thread. Subclasses call submitForm to POST the map as a
 * URL-encoded body, or executeQuery to GET it as a query string. Each call creates its own
 * AsyncTask and its own HttpClient, and that client is shut down when the request ends. A submit
 * reports true only for status 200. A query reports true for 200 unless the body holds a zero
 * serial number, false for other statuses, and null when a protocol or I/O exception ends the
 * request.
 */
package forms;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import logging.Logger2;

/**
 * Sends form data in the background. There are 2 types of requests:
 * 
 * 1.) Form submissions (POST). Success is reported when the HTTP response code is 200.
 * 2.) Queries (GET). On HTTP response code 200 the response is checked for a serial number of
 * "0", which marks the query as failed.
 */
public abstract class GoogleDocsFormSubmitter {

    /**
     * Receives true only when the POST got status 200; false covers every other status and any
     * exception.
     */
    public static interface SubmitCallback {
        void onSubmitted(boolean completed);
    }

    /**
     * The Boolean is boxed so a query that failed with an exception can report null, distinct from
     * the false of a non-200 status or a rejected serial number.
     */
    public static interface QueryCallback {
        void onResult(Boolean result);
    }

    private static final Logger2 log = new Logger2("GoogleDocsFormSubmitter");;

    /**
     * Joins every line of the body with no separator, since readLine drops line endings, and
     * decodes with the platform default charset; on an IOException it logs and returns the text
     * read so far.
     */
    private static String readStream(InputStream br) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(br));
        StringBuilder responseStrBuilder = new StringBuilder();

        try {
            String inputStr;
            while ((inputStr = reader.readLine()) != null) {
                responseStrBuilder.append(inputStr);
            }
        } catch (IOException e) {
            log.error("readStream IOException", e.getMessage());
            e.printStackTrace();
        }

        return responseStrBuilder.toString();
    }

    /**
     * Entries follow the map's iteration order, so with a HashMap the field order in the request
     * is unspecified.
     */
    private static List<NameValuePair> toNameValuePairs(Map<String, String> formItems) {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        for (Map.Entry<String, String> entry : formItems.entrySet()) {
            nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        return nameValuePairs;
    }

    /**
     * The listener is called on the main thread from onPostExecute; AsyncTask requires execute to
     * be called from the main thread.
     */
    protected void executeQuery(String url, Map<String, String> formItems, QueryCallback listener) {
        log.info("query", formItems);
        new QueryTask(url, formItems, listener).execute();
    }

    protected void submitForm(String url, Map<String, String> formItems, SubmitCallback listener) {
        log.info("submit", formItems);
        new SubmitTask(url, formItems, listener).execute();
    }

    private class QueryTask extends AsyncTask<Void, Void, Boolean> {

        private final String url;
        private final Map<String, String> formData;
        private final QueryCallback listener;

        public QueryTask(String url, Map<String, String> formData, QueryCallback listener) {
            this.url = url;
            this.formData = formData;
            this.listener = listener;
        }

        protected Boolean queryInBackground(Void... v) {
            log.verbose("QueryTask doInBackground");

            // Stays null if the request throws, so the callback can tell a network failure from a
            // false result.
            Boolean result = null;

            final HttpParams httpParams = new BasicHttpParams();

            // Both the connect and the read timeout are 30 seconds; the values are in
            // milliseconds.
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);

            HttpClient httpclient = new DefaultHttpClient(httpParams);

            String query = URLEncodedUtils.format(toNameValuePairs(formData), "utf-8");

            String u = url;
            if (!u.endsWith("?")) {
                u += "?";
            }
            u += query;

            log.verbose("QueryTask doInBackground url=", u);

            HttpGet httpGet = new HttpGet(u);

            try {
                HttpResponse response = httpclient.execute(httpGet);

                int statusCode = response.getStatusLine().getStatusCode();
                String reason = response.getStatusLine().getReasonPhrase();

                if (statusCode == 200) {
                    log.info("SubmitTask doInBackground statusCode=", statusCode, reason);

                    // a serial number of "0" in the response marks an invalid serial number
                    String responseString = readStream(response.getEntity().getContent());
                    log.info("QueryTask doInBackground responseString", responseString);

                    // Lower-casing lets "serialNumber" match in any letter case, so a body
                    // containing {"serialNumber":"0"} gives false and any other 200 body gives
                    // true. The match is on exact text, with no spaces around the colon.
                    if (responseString.toLowerCase(Locale.US).contains("\"serialnumber\":\"0\"")) {
                        // invalid SN
                        result = false;
                    } else {
                        // valid SN
                        result = true;
                    }

                } else {
                    // invalid SN
                    log.error("QueryTask doInBackground statusCode=", statusCode, reason);
                    result = false;
                }

            } catch (ClientProtocolException e) {
                log.error("QueryTask doInBackground ClientProtocolException", e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                log.error("QueryTask doInBackground IOException", e.getMessage());
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, releasing the connections of the client made for
                // this one request.
                httpclient.getConnectionManager().shutdown();
            }

            return result;
        }

        protected void deliverResult(Boolean result) {
            if (listener != null) {
                listener.onResult(result);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return queryInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }

    }

    private class SubmitTask extends AsyncTask<Void, Void, Boolean> {

        private final String url;
        private final Map<String, String> formData;
        private final SubmitCallback listener;

        public SubmitTask(String url, Map<String, String> formData, SubmitCallback listener) {
            this.url = url;
            this.formData = formData;
            this.listener = listener;
        }

        protected Boolean submitInBackground(Void... v) {
            log.info("SubmitTask doInBackground", formData);

            // Starts false, so any status other than 200 and any exception, including one thrown
            // while building the entity, report false rather than null.
            boolean isSuccess = false;
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            httppost.addHeader("content-type", "application/x-www-form-urlencoded");
            try {

                httppost.setEntity(new UrlEncodedFormEntity(toNameValuePairs(formData)));

                HttpResponse response = httpclient.execute(httppost);

                int statusCode = response.getStatusLine().getStatusCode();
                String reason = response.getStatusLine().getReasonPhrase();

                if (statusCode == 200) {
                    log.info("SubmitTask doInBackground statusCode=", statusCode, reason);
                    isSuccess = true;
                } else {
                    log.error("SubmitTask doInBackground statusCode=", statusCode, reason);
                }

            } catch (Exception e) {
                log.error("SubmitTask doInBackground Exception", e.getMessage());
                e.printStackTrace();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return isSuccess;
        }

        /**
         * Runs on the main thread through onPostExecute; with a null listener the result is
         * dropped.
         */
        protected void deliverResult(Boolean completed) {
            if (listener != null) {
                listener.onSubmitted(completed);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return submitInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean completed) {
            deliverResult(completed);
        }

    }

}
