package com.galreto.httpHelper;

/**
 * The outcome of one request. An empty response has code 0, so a request that failed before any
 * answer ends in OnFail.
 */
public class HttpResponse {

    private int responseCode;
    private byte[] response;
    private HttpRequest.RequestCallback callback;
    private int id;

    public HttpResponse() {
    }

    public HttpResponse(int responseCode, byte[] response, HttpRequest.RequestCallback callback, int id) {
        this.responseCode = responseCode;
        this.response = response;
        this.callback = callback;
        this.id = id;
    }

    public void setCallback(HttpRequest.RequestCallback callback) {
        this.callback = callback;
    }

    public void setId(int id) {
        this.id = id;
    }

    public HttpRequest.RequestCallback getCallback() {
        return callback;
    }

    public int getId() {
        return id;
    }

    public byte[] getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
