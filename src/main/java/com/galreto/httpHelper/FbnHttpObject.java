/*
 * Collects headers and file names in a single shared instance through static calls. GetJNI or
 * PostJNI then turns them into one HttpRequest, which HttpTask runs in the background. Each
 * request takes whatever was added since the previous one, and the collections are then replaced
 * so the next request starts empty. The outcome comes back by id through the native Response or
 * Fail.
 */
package com.galreto.httpHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class FbnHttpObject {

    private HashMap<String, String> headers;
    private ArrayList<String> files;

    private static FbnHttpObject ourInstance = new FbnHttpObject();

    public static FbnHttpObject getInstance() {
        return ourInstance;
    }

    private FbnHttpObject() {
        headers = new HashMap<>();
        files = new ArrayList<>();
    }

    public interface ResponseCallback {

        void onResponse(int id);

        void onFail(int id);
    }

    /**
     * Nothing is sent here; the entry applies to the next get or post, and a repeated key
     * overwrites the earlier value.
     */
    public static void addHeader(String key, String value)
    {
        getInstance().headers.put(key, value);
    }
    public static void addFileName(String value)
    {
        getInstance().files.add(value);
    }

    /**
     * The body is encoded with the platform default charset.
     */
    public static void PostJNI(int id, String url, String body)
    {
        getInstance().post(url, body.getBytes(), id);
    }
    public static void GetJNI(int id, String url)
    {
        getInstance().get(url, id);
    }

    public void get(String url, int id){
        HttpRequest request = new HttpRequest(HttpRequest.Method.GET, url);
        request.setHeaders(headers);
        request.setCallback(onResponseCallback());
        request.setFilsName(files);
        request.setId(id);
        new HttpTask().execute(request);
        // New collections are made so headers and files given for this request are not sent again
        // with the next one.
        headers = new HashMap<>();
        files = new ArrayList<>();
    }

    public void post(String url, byte[] body, int id) {
        HttpRequest request = new HttpRequest(HttpRequest.Method.POST, url);
        request.setHeaders(headers);
        request.setPostData(body);

        request.setFilsName(files);
        request.setCallback(onResponseCallback());
        request.setId(id);

        new HttpTask().execute(request);
        headers = new HashMap<>();
        files = new ArrayList<>();
    }

    /**
     * HttpTask calls onResponse only for status 200, which passes the body and id to Response;
     * every other outcome reaches Fail with the same id.
     */
    private HttpRequest.RequestCallback onResponseCallback() {
        return new HttpRequest.RequestCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                FbnHttpObject.getInstance().Response(response.getResponse(), response.getId());
            }

            @Override
            public void OnFail(int id) {
                FbnHttpObject.this.Fail(id);
            }
        };
    }

    public native void Response(final byte[] body, final int id);
    public native void Fail(final int id);
}
