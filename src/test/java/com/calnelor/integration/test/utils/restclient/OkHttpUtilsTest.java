/*
 * Exercises OkHttpUtils against an okhttp MockWebServer that is started before each test and shut
 * down after it, so each test has a fresh server. The server hands out its queued answers in the
 * order the client sends requests. A test enqueues the answers, calls the client, then checks the
 * status, body or thrown IOException text, and may read back what the server recorded. The cases
 * cover each HTTP verb, an unsuccessful status, a retry that succeeds, retries that run out, a
 * refused connection, the Retries sleep rule and HTTPS.
 */
package com.calnelor.integration.test.utils.restclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OkHttpUtilsTest {
    /**
     * Sent on every call and checked on the server side, so a client that drops the given headers
     * fails assertReceived.
     */
    private static final Map<String, String> HEADERS = Map.of("X-Test", "yes");

    private final MockWebServer server = new MockWebServer();

    @BeforeEach
    void start() throws IOException {
        server.start();
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    private RequestBody body() {
        return RequestBody.create(MediaType.parse("text/plain"), "payload");
    }

    /**
     * takeRequest blocks until the next recorded request and returns requests in arrival order, so
     * each call here must directly follow the one request it checks; the body is read as UTF-8
     * text.
     */
    private void assertReceived(String method, String body) throws InterruptedException {
        RecordedRequest request = server.takeRequest();
        assertEquals(method, request.getMethod());
        assertEquals("yes", request.getHeader("X-Test"));
        assertEquals(body, request.getBody().readUtf8());
    }

    @Test
    void eachMethodReachesTheServerWithItsHeadersAndBody() throws Exception {
        OkHttpUtils utils = OkHttpUtils.getInstance(5, 5, 5, 0);
        String url = server.url("/items").toString();
        // Seven answers for seven calls: "ok" for the GET, then six empty 200s for HEAD, OPTIONS,
        // POST, PUT, DELETE and PATCH.
        server.enqueue(new MockResponse().setBody("ok"));
        for (int i = 0; i < 6; i++) {
            server.enqueue(new MockResponse());
        }

        try (Response response = utils.get(url, HEADERS)) {
            assertEquals("ok", response.body().string());
        }
        assertReceived("GET", "");
        utils.head(url, HEADERS).close();
        assertReceived("HEAD", "");
        utils.options(url, HEADERS).close();
        assertReceived("OPTIONS", "");
        utils.post(url, body(), HEADERS).close();
        assertReceived("POST", "payload");
        utils.put(url, body(), HEADERS).close();
        assertReceived("PUT", "payload");
        // A null body for DELETE reaches the server as an empty one.
        utils.delete(url, null, HEADERS).close();
        assertReceived("DELETE", "");
        utils.doRequest("PATCH", url, body(), HEADERS).close();
        assertReceived("PATCH", "payload");
    }

    @Test
    void unsuccessfulAnswerThrowsWithMethodUrlCodeMessageAndBody() {
        OkHttpUtils utils = OkHttpUtils.getInstance(5, 5, 5, 0);
        // setStatus replaces the whole status line, so the code is 404 with the reason phrase
        // "Gone Away", and the error message must carry that phrase.
        server.enqueue(new MockResponse().setResponseCode(404).setStatus("HTTP/1.1 404 Gone Away").setBody("no such item"));
        String url = server.url("/missing").toString();

        IOException error = assertThrows(IOException.class, () -> utils.get(url, HEADERS));

        String message = error.getMessage();
        assertTrue(message.contains("method : GET"), message);
        assertTrue(message.contains("request for url : " + url), message);
        assertTrue(message.contains("code : 404"), message);
        assertTrue(message.contains("message : Gone Away"), message);
        assertTrue(message.contains("error-response : no such item"), message);
    }

    @Test
    void retryGivesTheLaterAnswer() throws Exception {
        // Last argument 1: the 500 is retried, and the 200 that follows is what the caller gets,
        // after 2 requests in all.
        OkHttpUtils utils = OkHttpUtils.getInstance(6, 6, 6, 1);
        server.enqueue(new MockResponse().setResponseCode(500).setBody("busy"));
        server.enqueue(new MockResponse().setBody("done"));

        try (Response response = utils.get(server.url("/").toString(), HEADERS)) {
            assertEquals(200, response.code());
            assertEquals("done", response.body().string());
        }
        assertEquals(2, server.getRequestCount());
    }

    @Test
    void exhaustedRetriesThrowWithTheLastFailure() {
        // Two retries with a sleep argument of 0 give three requests, answered 500, 502 and 503,
        // and the error must describe the last of them, not the first.
        OkHttpUtils.Retries retries = new OkHttpUtils.Retries(2, 0, OkHttpUtils.Retries.RetryType.REGULAR);
        OkHttpUtils utils = OkHttpUtils.getInstance(7, 7, 7, retries);
        server.enqueue(new MockResponse().setResponseCode(500).setBody("first"));
        server.enqueue(new MockResponse().setResponseCode(502).setBody("second"));
        server.enqueue(new MockResponse().setResponseCode(503).setBody("third"));

        IOException error = assertThrows(IOException.class, () -> utils.get(server.url("/").toString(), HEADERS));

        assertTrue(error.getMessage().contains("code : 503"), error.getMessage());
        assertTrue(error.getMessage().contains("error-response : third"), error.getMessage());
        assertEquals(3, server.getRequestCount());
    }

    @Test
    void networkFailureOnEveryTryIsThrown() throws IOException {
        String url = server.url("/").toString();
        // The URL is kept from the live server, and afterwards nothing listens on that port. Every
        // try is refused, so a ConnectException reaches the caller even with one retry.
        server.shutdown();

        assertThrows(ConnectException.class, () -> OkHttpUtils.getInstance(8, 8, 8, 1).get(url, HEADERS));
    }

    @Test
    void retrySleepsFollowTheirRule() {
        // With second argument 2, INCREASING gives 0, 2 and 6 for arguments 1, 2 and 3, while
        // REGULAR below gives 2 and 4 for arguments 1 and 2.
        OkHttpUtils.Retries increasing = new OkHttpUtils.Retries(3, 2, OkHttpUtils.Retries.RetryType.INCREASING);
        assertEquals(0, increasing.getRetrySleepInSeconds(1));
        assertEquals(2, increasing.getRetrySleepInSeconds(2));
        assertEquals(6, increasing.getRetrySleepInSeconds(3));

        OkHttpUtils.Retries regular = new OkHttpUtils.Retries(3, 2, OkHttpUtils.Retries.RetryType.REGULAR);
        assertEquals(2, regular.getRetrySleepInSeconds(1));
        assertEquals(4, regular.getRetrySleepInSeconds(2));
    }

    @Test
    void httpsReachesASelfSignedServer() throws Exception {
        // A certificate for localhost, used as the server's own; false in useHttps means the
        // server asks the client for no certificate.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("secure"));

        String url = server.url("/").toString();
        // Confirms that the request really goes over TLS.
        assertTrue(url.startsWith("https://"), url);
        try (Response response = OkHttpUtils.getInstance(5, 5, 5, 0).get(url, HEADERS)) {
            assertEquals("secure", response.body().string());
        }
    }
}
