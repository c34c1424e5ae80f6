/*
 * Sends one HTTP POST off the UI thread, then hands the reply to a ParseManager parser before
 * notifying a delegate. doInBackground writes the body and reads the whole reply as UTF-8 text.
 * onPostExecute, on the UI thread, presets the shared ApplicationData response code, runs the
 * parser chosen by requestType (which may overwrite that code and fill target), then passes the
 * raw reply to the delegate. The url field is used only in the log message; the address actually
 * opened is params[0].
 */
package com.ellario.network;

import android.os.AsyncTask;

import com.ellario.custom.AppDebugLog;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.parser.ParseManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs params[1] to params[0]. On the UI thread the reply is parsed for the request type (setting
 * the shared response code), then the delegate is told, whatever the outcome.
 */
public class RequestTask extends AsyncTask<String, Void, String> {

    /**
     * Applies both to connecting and to each blocking read, so a stalled server fails the request
     * after 30 s and the task returns "".
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Public so that callers set it after construction and before execute; if it is left null, the
     * reply is still parsed but nobody is told.
     */
    public RequestTaskDelegate delegate;

    private String url;
    private AppConstant.HttpRequestType requestType;
    // The list the parser fills, when the request type has one
    private Object target;

    public RequestTask(String url, AppConstant.HttpRequestType requestType) {
        this(url, requestType, null);
    }

    public RequestTask(String url, AppConstant.HttpRequestType requestType, Object target) {
        this.url = url;
        this.requestType = requestType;
        this.target = target;
    }

    /**
     * Returns the reply body, or "" when the request fails.
     */
    @Override
    protected String doInBackground(String... params) {
        String response = "";
        HttpURLConnection connection = null;
        try {
            // params must hold at least two entries. A missing or null entry throws inside the
            // try, and the task then returns "" like any other failure.
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            // setDoOutput is what allows getOutputStream below, and writing a body is what sends
            // the request.
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            os.write(params[1].getBytes("UTF-8"));
            os.close();

            // HttpURLConnection throws here for error statuses such as 404 or 500, so those
            // replies also end as "".
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Reads in 1 KB chunks until end of stream, so a reply of any length is kept whole.
            while ((count = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            is.close();
            response = bytes.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception in RequestTask for " + url + " : " + e.getLocalizedMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        // Keeps the parsers and the delegate from ever receiving null.
        String response = result != null ? result : "";
        ApplicationData appData = ApplicationData.getSharedInstance();

        // A reply no parser can read (the JSON parsers swallow their exceptions) ends as ServerError
        appData.setResponseCode(AppConstant.HTTPResponseCode.ServerError);
        try {
            // Request types not listed here leave the code at ServerError. A null requestType
            // throws at this switch and is caught below.
            switch (requestType) {
                case LogInRequest:
                case ForgotPwdRequest:
                case VersionDeleteRequest:
                    ParseManager.parseGeneralResponse(response);
                    break;
                case VersionListRequest:
                    ParseManager.parseVersionResponse(response, target);
                    break;
                case VersionDownloadRequest:
                    ParseManager.parseContactsDownloadResponse(response, target);
                    break;
                case AppListRequest:
                    ParseManager.parseAppListResponse(response);
                    break;
                case LatestApplicationRequest:
                    ParseManager.parseLatestApplicationResponse(response, target);
                    break;
            }
        } catch (Exception e) {
            // e.g. a non-numeric code, or one outside HTTPResponseCode
            e.printStackTrace();
            AppDebugLog.println("Exception in parsing of RequestTask for " + requestType + " : " + e.getLocalizedMessage());
            appData.setResponseCode(AppConstant.HTTPResponseCode.ServerError);
        }

        // This call runs even after a parse failure, so the delegate must check the response code
        // to tell success from failure.
        if (delegate != null) {
            delegate.backgroundActivityComp(response, requestType);
        }
    }
}
