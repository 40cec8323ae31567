/*
 * Tests FbnHttpObject against an HttpServer on a free local port. The server records every
 * request's headers and body, and answers "hello door" with 404 for /missing and 200 for anything
 * else. Results come back to the engine side as lines carrying the request id; the tests wait for
 * them through TestApp. Headers added with addHeader and files added with addFileName apply to the
 * next request only. A post with files is sent as multipart form data.
 */
package com.galreto.httpHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galreto.TestApp;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private HttpServer server;
    private String url;
    private final List<Headers> headers = new CopyOnWriteArrayList<>();
    private final List<String> bodies = new CopyOnWriteArrayList<>();

    /** A small server on this machine: /missing answers 404, anything else 200 with a greeting. */
    @Before
    public void server() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            headers.add(exchange.getRequestHeaders());
            // ISO-8859-1 maps each byte to one char, so the body's length equals its byte count,
            // which the Content-Length check relies on.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] answer = "hello door".getBytes(StandardCharsets.UTF_8);
            // The response length is given up front, so the client receives a fixed-length body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        TestApp.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void getWithHeadersReachesTheEngine() throws Exception {
        FbnHttpObject.addHeader("X-Game", "doors");
        FbnHttpObject.GetJNI(1, url + "/level");
        // The answer arrives later, so the test waits for the engine line before checking what the
        // server saw.
        TestApp.awaitEngine("Response id=1 body=hello door");

        assertTrue(TestApp.engine().contains("Response id=1 body=hello door"));
        assertEquals("doors", headers.get(0).getFirst("X-Game"));

        // Headers go with one request only.
        FbnHttpObject.GetJNI(2, url + "/level");
        TestApp.awaitEngine("Response id=2 body=hello door");
        assertNull(headers.get(1).getFirst("X-Game"));
    }

    @Test
    public void otherCodesAndUnreachableAddressesFail() throws Exception {
        // A 404 is reported as a failure, just like a connection to port 1 on this machine, where
        // nothing is expected to listen.
        FbnHttpObject.GetJNI(3, url + "/missing");
        FbnHttpObject.GetJNI(4, "http://127.0.0.1:1/");
        TestApp.awaitEngine("Fail id=4");

        assertTrue(TestApp.engine().contains("Fail id=3"));
        assertTrue(TestApp.engine().contains("Fail id=4"));
    }

    @Test
    public void postSendsTheBodyAsGivenOrAsMultipartWithFiles() throws Exception {
        FbnHttpObject.PostJNI(5, url + "/save", "k1=v1&k2=v2");
        TestApp.awaitEngine("Response id=5 body=hello door");
        assertEquals("k1=v1&k2=v2", bodies.get(0));

        File save = new File(TestApp.app().getFilesDir(), "saves/slot.dat");
        save.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(save)) {
            out.write("SLOT".getBytes(StandardCharsets.UTF_8));
        }
        FbnHttpObject.addFileName(save.getPath());
        // With a file added, the body is split at & and = into one text part per pair. The file
        // follows as binary under attached_file_1, with its base name as the filename.
        FbnHttpObject.PostJNI(6, url + "/save", "k1=v1&k2=djI=");
        TestApp.awaitEngine("Response id=6 body=hello door");

        String boundary = "__---------------";
        assertEquals("multipart/form-data; boundary=" + boundary, headers.get(1).getFirst("Content-Type"));
        String part = "Content-Disposition: form-data; name=\"%s\"\r\nContent-Type: text/plain\r\n\r\n%s\r\n";
        assertEquals("--" + boundary + "\r\n" + String.format(part, "k1", "v1")
                + "--" + boundary + "\r\n" + String.format(part, "k2", "djI=")
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"attached_file_1\"; filename=\"slot.dat\"\r\n"
                + "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\nSLOT\r\n"
                + "--" + boundary + "--", bodies.get(1));
        // Content-Length matches the multipart body's length, which holds only because the body
        // was decoded one byte per char.
        assertEquals(Integer.toString(bodies.get(1).length()), headers.get(1).getFirst("Content-Length"));

        // File names go with one request only.
        FbnHttpObject.PostJNI(7, url + "/save", "k3=v3");
        TestApp.awaitEngine("Response id=7 body=hello door");
        assertEquals("k3=v3", bodies.get(2));
    }
}
