package com.pax.poslink;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** WebService GET and POST against a local HTTP server that answers the request vars as XML. */
public class WebServiceTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        server.createContext("/svc", exchange -> {
            // GET carries the variables in the raw query string and POST in the UTF-8 body; both
            // take the form key=value&key=value and are parsed the same way.
            String query = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
                    : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder xml = new StringBuilder("<response><Method>" + exchange.getRequestMethod() + "</Method>");
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                // A split limit of 2 keeps any later "=" inside the value, and URLDecoder turns
                // "+" into a space and %XX back into characters, so Memo=1%2B1%3D2+ok becomes
                // <Memo>1+1=2 ok</Memo>.
                xml.append('<').append(kv[0]).append('>').append(URLDecoder.decode(kv[1], "UTF-8")).append("</").append(kv[0]).append('>');
            }
            byte[] body = xml.append("</response>").toString().getBytes(StandardCharsets.UTF_8);
            // The declared length is the exact UTF-8 byte count of the body written below.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/down", exchange -> {
            // A length of 0 makes HttpServer send a chunked body, and closing it at once ends that
            // body with no content.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getAndPostReadResponseVars() {
        // Runs once for every METHOD constant, so each request style is checked against the same
        // echo.
        for (WebService.METHOD method : WebService.METHOD.values()) {
            WebService ws = new WebService("127.0.0.1:" + server.getAddress().getPort() + "/svc", method);
            ws.setRequestVar("Amount", "100");
            ws.setRequestVar("Memo", "1+1=2 ok");
            assertEquals(0, ws.process());
            assertEquals(method.name(), ws.getResponseVar("Method"));
            assertEquals("100", ws.getResponseVar("Amount"));
            assertEquals("1+1=2 ok", ws.getResponseVar("Memo"));
        }
    }

    @Test(expected = Exception.class)
    public void emptyAnswerIsAFailure() {
        // process() must throw on the empty answer rather than return a code, which the expected
        // exception checks.
        new WebService("127.0.0.1:" + server.getAddress().getPort() + "/down").process();
    }
}
