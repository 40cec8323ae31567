/*
 * Holds one outgoing HTTP request: a GET or POST to a url, with optional headers, body bytes and
 * file names. It also holds the id the request is known by and the callback that hears its
 * outcome.
 */
package com.galreto.httpHelper;

import java.util.List;
import java.util.Map;

/**
 * One request that HttpTask sends: method, url, headers, body, files and the callback that gets
 * the outcome under the request id.
 */
public class HttpRequest {

    public enum Method {
        GET, POST
    }

    /**
     * onResponse receives the answer, while OnFail receives only the id, so that id is how the
     * caller tells failed requests apart.
     */
    public interface RequestCallback {

        void onResponse(HttpResponse response);

        void OnFail(int id);
    }

    private Method method;
    private String url;
    private Map<String, String> headers;
    private List<String> fileNames;
    private RequestCallback callback;
    private byte[] postData;
    private int id;

    /**
     * Only method and url are set here; headers, file names, body and callback stay null, and the
     * id stays 0, until their setters run.
     */
    public HttpRequest(Method method, String url) {
        this.method = method;
        this.url = url;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public RequestCallback getCallback() {
        return callback;
    }

    public void setFilsName(List<String> fileNames) {
        this.fileNames = fileNames;
    }

    public List<String> getFileNames() {
        return fileNames;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public byte[] getPostData() {
        return postData;
    }

    public String getURL() {
        return url;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * HttpTask compares the result with ==, so these are the literals themselves.
     */
    public String getMethodString() {
        // A null method also yields GET.
        return method == Method.POST ? "POST" : "GET";
    }
}
