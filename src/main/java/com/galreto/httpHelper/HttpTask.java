/*
 * Performs one HttpRequest in the background with HttpURLConnection and hands the outcome to the
 * request's callback when it completes. The body is either the post data sent unchanged or, when
 * file names are listed, a multipart form built in memory from the post data pairs and the files.
 * For status 200 the response bytes come from the input stream, and otherwise from the error
 * stream. Any exception is printed and leaves the prefilled result holding only the callback and
 * id. onPostExecute calls onResponse only for 200 and OnFail for anything else.
 */
package com.galreto.httpHelper;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpTask extends AsyncTask<HttpRequest, String, HttpResponse> {

    @Override
    protected HttpResponse doInBackground(HttpRequest... requests) {
        // The whole body is buffered here before sending, which lets the multipart branch compute
        // Content-Length from its size.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        HttpResponse result = new HttpResponse();

        // Only the first request passed to execute is used.
        HttpRequest httpRequest = requests[0];
        int id = httpRequest.getId();
        result.setCallback(httpRequest.getCallback());
        result.setId(id);
        HttpURLConnection urlConnection = null;
        try {
            // Listed files switch the body to multipart form encoding.
            boolean isSendFile = !httpRequest.getFileNames().isEmpty();
            if (httpRequest != null && httpRequest.getURL() != null && httpRequest.getMethod() != null) {
                URL url = new URL(httpRequest.getURL());
                urlConnection = (HttpURLConnection) url.openConnection();
                // Both timeouts are in milliseconds: 10 s to connect and 10 s per read.
                urlConnection.setConnectTimeout(10 * 1000);
                urlConnection.setReadTimeout(10 * 1000);
                if (httpRequest.getMethodString() == "POST") {
                    // Output must be enabled for getOutputStream below to send a body.
                    urlConnection.setDoOutput(true);
                }
                if (httpRequest.getHeaders() != null) {
                    for (Map.Entry<String, String> entry : httpRequest.getHeaders().entrySet()) {
                        urlConnection.addRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                urlConnection.setRequestMethod(httpRequest.getMethodString());

                // Each part opens with "--", this boundary and CRLF, and the body closes with
                // "--", the boundary and "--".
                String boundary = "__---------------";
                if (isSendFile) {
                    urlConnection.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                }
                // With no post data nothing is written, so listed files are not sent either.
                if (httpRequest.getPostData() != null) {
                    if (isSendFile) {
                        // Post data is read as "k1=v1&k2=v2", and each pair becomes one text/plain
                        // form field with its value, everything after the first '=', sent as-is. A
                        // pair without '=' throws at parts[1]; the catch below then leaves the
                        // prefilled result.
                        String[] parameters = new String(httpRequest.getPostData()).split("&");
                        for (String param : parameters) {
                            String[] parts = param.split("=", 2);
                            output.write("--".getBytes());
                            output.write(boundary.getBytes());
                            output.write("\r\n".getBytes());
                            output.write(("Content-Disposition: form-data; name=\"" + parts[0] + "\"").getBytes());
                            output.write("\r\n".getBytes());
                            output.write(("Content-Type: text/plain").getBytes());
                            output.write("\r\n".getBytes());
                            output.write("\r\n".getBytes());
                            output.write(parts[1].getBytes());
                            output.write("\r\n".getBytes());
                        }
                        // fileCount rises for every entry, empty names included, so field names
                        // follow list position: ["", "/sd/a.png"] yields one part named
                        // attached_file_2 with filename a.png.
                        int fileCount = 0;
                        List<String> files = httpRequest.getFileNames();
                        for (String filename : files) {
                            fileCount++;
                            if (!filename.isEmpty()) {
                                output.write("--".getBytes());
                                output.write(boundary.getBytes());
                                output.write("\r\n".getBytes());
                                // With no slash, lastIndexOf gives -1, so substring(0) keeps the
                                // whole name.
                                int slash = filename.lastIndexOf('/');
                                String key = "attached_file_"+fileCount;
                                output.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + filename.substring(slash + 1) + "\"").getBytes());
                                output.write("\r\n".getBytes());
                                output.write(("Content-Type: application/octet-stream").getBytes());
                                output.write("\r\n".getBytes());
                                output.write(("Content-Transfer-Encoding: binary").getBytes());
                                output.write("\r\n".getBytes());
                                output.write("\r\n".getBytes());
                                File file = new File(filename);
                                // A missing file throws here and ends the request through the
                                // outer catch; the stream is closed in the finally even if a write
                                // fails.
                                FileInputStream fis = new FileInputStream(file);
                                byte[] buffer = new byte[1024];
                                int read = 0;
                                try {
                                    while ((read = fis.read(buffer)) != -1) {
                                        output.write(buffer, 0, read);
                                    }
                                } finally {
                                    fis.close();
                                }
                                output.write("\r\n".getBytes());
                            }
                        }
                        output.write("--".getBytes());
                        output.write(boundary.getBytes());
                        output.write("--".getBytes());
                        // The count covers every buffered byte: fields, files and the closing
                        // boundary.
                        String contentLength = output.size() + "";
                        urlConnection.addRequestProperty("Content-Length", contentLength);
                    } else {
                        // Without files, the post data goes out byte for byte, with only the
                        // headers the caller set.
                        output.write(httpRequest.getPostData());
                    }

                    // A write failure ends the request in the catch below, so the caller gets OnFail.
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.write(output.toByteArray());
                }

                // If getOutputStream already opened the connection, this call has no further
                // effect.
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                byte[] responseData;
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    responseData = readStream(urlConnection.getInputStream());
                } else {
                    responseData = readStream(urlConnection.getErrorStream());
                }
                // This replaces the prefilled result, so only a completed exchange sets the
                // response code and body.
                result = new HttpResponse(responseCode, responseData, httpRequest.getCallback(), httpRequest.getId());
            } else
                throw new Exception();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return result;
    }

    /**
     * Bytes are copied straight from the stream in 4096-byte chunks; the reader wraps it only so
     * that closing the reader closes the stream. An IOException partway returns the bytes read so
     * far.
     */
    private byte[] readStream(InputStream inputStream) {

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));

            byte b[] = new byte[4096];
            for (int n; (n = inputStream.read(b)) != -1;) {
                bo.write(b, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bo.toByteArray();
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        super.onPostExecute(response);
        // Only status 200 counts as success; other codes, including ones that carried a body, go
        // to OnFail with the request id.
        if (response.getResponseCode() == HttpURLConnection.HTTP_OK)
            response.getCallback().onResponse(response);
        else
            response.getCallback().OnFail(response.getId());
    }
}
