/*
 * Tests RequestSender and RequestSenderZip against a JDK HttpServer on loopback. The server
 * records each request and answers without a content length. It also checks when
 * UrlController.getInstance reuses its instance. send calls run() directly, so each request
 * completes on the test thread before its assertions.
 */
package org.belriria.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.belriria.BelririaApplication;
import org.belriria.utils.ConfigurationUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by server threads and read by the test, so it must take concurrent access.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
        // The flag is static, so it is reset before other tests run.
        BelririaApplication._isConnectionUnsafe = false;
    }

    /**
     * Records each request and answers "the answer" without a length, its body a moment after its headers.
     */
    private String serve() throws IOException {
        // Port 0 lets the system pick a free port; only loopback is bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " x-token=" + exchange.getRequestHeaders().getFirst("x-token")
                    + " Cookie=" + exchange.getRequestHeaders().getFirst("Cookie") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length 0 makes the JDK server send a chunked body of unknown length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().flush();
            try (OutputStream out = exchange.getResponseBody()) {
                // The headers are flushed first and the body follows 200 ms later, so a reader
                // that stops after the headers gets nothing.
                Thread.sleep(200);
                out.write("the answer".getBytes(StandardCharsets.UTF_8));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/capi";
    }

    private static String send(RequestSender sender) {
        String[] response = new String[1];
        // Keeps only the answer; the cookie argument is ignored.
        sender.listener = (requestSender, answer, cookie) -> response[0] = answer;
        sender.run();
        return response[0];
    }

    @Test
    public void unsafeModeSendsBodyWithoutCookieAndQueryWithHeaders() throws Exception {
        BelririaApplication._isConnectionUnsafe = true;
        String url = serve();
        assertEquals("the answer", send(new RequestSender(url, "a=1", RequestSender._POST, null, app)));
        // POST puts "a=1" in the body, with no token and no cookie sent.
        assertEquals("POST /capi x-token=null Cookie=null a=1", requests.get(0));

        // Stores a cookie preference that the GET below sends as its Cookie header.
        ConfigurationUtils.setSharedPreferenceValue(app, "cookie", "c=1");
        RequestSender get = new RequestSender(url, "a=2", RequestSender._GET, null, app);
        get.xToken = "t";
        assertEquals("the answer", send(get));
        // GET moves the parameters into the query string, sends both headers, and has an empty
        // body.
        assertEquals("GET /capi?a=2 x-token=t Cookie=c=1 ", requests.get(1));
    }

    @Test
    public void packWithoutLengthIsDownloadedWhole() throws Exception {
        // The answer is the path of the saved file, which holds the whole body although no length
        // was given.
        String path = send(new RequestSenderZip(serve(), "", app, null));
        assertEquals("the answer", new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    @Test
    public void controllerFollowsTheActivityAndListener() {
        Activity first = Robolectric.buildActivity(Activity.class).get();
        Activity second = Robolectric.buildActivity(Activity.class).get();
        WebRequest.ResponseListener listener = (requestSender, response) -> { };
        UrlController controller = UrlController.getInstance(first, listener);
        // The same activity and listener return the same instance.
        assertSame(controller, UrlController.getInstance(first, listener));
        // A different activity replaces the context.
        assertSame(second, UrlController.getInstance(second, listener).getContext());
        // A different listener gives a new instance.
        assertNotSame(UrlController.getInstance(second, listener), UrlController.getInstance(second, (requestSender, response) -> { }));
    }
}
