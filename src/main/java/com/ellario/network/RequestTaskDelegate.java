/*
 * Callbacks for a request's result and type, an error response code, download percentage and
 * timeout.
 */
package com.ellario.network;

import com.ellario.data.AppConstant;

public interface RequestTaskDelegate {
    void backgroundActivityComp(String result, AppConstant.HttpRequestType requestType);

    void codeError(int responseCode);

    void percentageDownloadCompleted(int percentage, Object urlEntity);

    void timeOut();
}
