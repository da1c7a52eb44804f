/*
 * Sends HTTP requests through OkHttp and keeps one shared instance per combination of timeouts and
 * retry settings in a static map. Each instance builds a plain client and a TLS client from the
 * same builder, so both share the timeouts and a retry interceptor, and getClient picks one by URL
 * scheme. The verb methods all go through doRequest and doOkRequest, which set headers and body
 * and execute the call. A response that is still unsuccessful after the interceptor's retries
 * becomes an IOException carrying its status and body. Successful responses are returned open, so
 * callers must close them.
 */
package com.calnelor.integration.test.utils.restclient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkHttpUtils {
    private static final Logger log = LoggerFactory.getLogger(OkHttpUtils.class);
    /**
     * Entries are added by getInstance and never removed, so every caller asking for the same
     * settings shares one instance and its clients.
     */
    private static final Map<String, OkHttpUtils> instances = new ConcurrentHashMap<>();
    private OkHttpClient okHttpClient;
    private OkHttpClient okHttpsClient;

    private OkHttpClient.Builder getBuilder(long connectTimeOut, long readTimeOut, long writeTimeOut, OkHttpUtils.Retries retries) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // retries unsuccessful responses, sleeping between attempts as configured by retries
        return builder.connectTimeout(connectTimeOut, TimeUnit.SECONDS).readTimeout(readTimeOut, TimeUnit.SECONDS).writeTimeout(writeTimeOut, TimeUnit.SECONDS).addInterceptor(new Interceptor() {
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Response response = null;
                // The interceptor makes retryTimes + 1 attempts: with retryTimes 2 a request is
                // tried up to three times, and with a negative value the loop never runs and null
                // is returned.
                int totalTries = retries.getRetryTimes() + 1;
                int tries = 1;
                while(tries <= totalTries) {
                    try {
                        response = chain.proceed(request);
                        // A successful response is handed back open at once, and no further
                        // attempts are made.
                        if (response.isSuccessful()) {
                            return response;
                        }
                        // Unsuccessful responses are closed before sleeping and retrying, but the
                        // one from the final attempt stays open and is returned after the loop so
                        // doOkRequest can report it.
                        if (tries < totalTries) {
                            response.close();
                            retries.sleepForRetry(tries);
                        }
                    } catch (Exception e) {
                        // Exceptions from earlier attempts are swallowed and the next attempt
                        // starts at once with no sleep; only the exception from the final attempt
                        // reaches the caller.
                        if (tries == totalTries) {
                            throw e;
                        }
                        if (tries < totalTries && null != response) {
                            response.close();
                        }
                    }

                    ++tries;
                }

                return response;
            }
        });
    }

    // builds a client that accepts any server certificate and host name
    private OkHttpClient getHttpsClient(OkHttpClient.Builder builder) {
        OkHttpClient client;
        try {
            final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
            // Key managers are null, so no client certificate is offered; the single trust manager
            // is given both to the context and to the builder alongside the socket factory.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // The constructor has already built the plain client from this builder, so these TLS
            // settings change only the client built here, while both keep the same timeouts and
            // retry interceptor.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            client = builder.build();
        } catch (Exception e) {
            // Failures while setting up the context, such as an unknown protocol name, are
            // rethrown unchecked and surface from the constructor and getInstance.
            throw new RuntimeException(e);
        }

        return client;
    }

    /**
     * The plain client must be built before getHttpsClient changes the shared builder, or it would
     * get the TLS settings too. This form wraps the count in Retries, which keeps the default
     * 3-second sleep and INCREASING type.
     */
    private OkHttpUtils(long connectTimeOut, long readTimeOut, long writeTimeOut, int retries) {
        OkHttpClient.Builder builder = this.getBuilder(connectTimeOut, readTimeOut, writeTimeOut, new Retries(retries));
        this.okHttpClient = builder.build();
        this.okHttpsClient = this.getHttpsClient(builder);
    }

    private OkHttpUtils(long connectTimeOut, long readTimeOut, long writeTimeOut, OkHttpUtils.Retries retries) {
        OkHttpClient.Builder builder = this.getBuilder(connectTimeOut, readTimeOut, writeTimeOut, retries);
        this.okHttpClient = builder.build();
        this.okHttpsClient = this.getHttpsClient(builder);
    }

    /**
     * Timeouts 10, 30 and 30 with 2 retries give the key 10-30-30-2; an instance is built under
     * the class lock only when the key is absent, and the value returned is read back from the
     * map.
     */
    public static OkHttpUtils getInstance(long connectTimeOut, long readTimeOut, long writeTimeOut, int retries) {
        String key = getKey(connectTimeOut, readTimeOut, writeTimeOut, retries);
        if (!instances.containsKey(key)) {
            synchronized(OkHttpUtils.class) {
                OkHttpUtils instance = new OkHttpUtils(connectTimeOut, readTimeOut, writeTimeOut, retries);
                instances.put(key, instance);
            }
        }

        return instances.get(key);
    }

    public static OkHttpUtils getInstance(long connectTimeOut, long readTimeOut, long writeTimeOut, OkHttpUtils.Retries retries) {
        // The key adds sleep and type, so 2 retries with sleep 3 and INCREASING give
        // 10-30-30-2-3-INCREASING, kept apart from the int overload's 10-30-30-2. A null retries
        // throws NullPointerException here.
        String key = getKey(connectTimeOut, readTimeOut, writeTimeOut, retries.getRetryTimes()) + "-" + retries.getSleep() + "-" + retries.getRetryType();
        if (!instances.containsKey(key)) {
            synchronized(OkHttpUtils.class) {
                OkHttpUtils instance = new OkHttpUtils(connectTimeOut, readTimeOut, writeTimeOut, retries);
                instances.put(key, instance);
            }
        }

        return instances.get(key);
    }

    private static String getKey(long connectTimeOut, long readTimeOut, long writeTimeOut, int retries) {
        return connectTimeOut + "-" + readTimeOut + "-" + writeTimeOut + "-" + retries;
    }

    private boolean checkSSL(String urlStr) throws MalformedURLException {
        URL url = new URL(urlStr);
        return "https".equalsIgnoreCase(url.getProtocol());
    }

    /**
     * PUT, POST and DELETE accept a null body, which doOkRequest replaces with an empty one.
     */
    public Response put(String url, RequestBody requestBody, Map<String, String> headerMaps) throws IOException {
        return this.doRequest("PUT", url, requestBody, headerMaps);
    }

    public Response post(String url, RequestBody requestBody, Map<String, String> headerMaps) throws IOException {
        return this.doRequest("POST", url, requestBody, headerMaps);
    }

    public Response delete(String url, RequestBody requestBody, Map<String, String> headerMaps) throws IOException {
        return this.doRequest("DELETE", url, requestBody, headerMaps);
    }

    /**
     * GET, HEAD and OPTIONS always go out with no body.
     */
    public Response get(String url, Map<String, String> headerMaps) throws IOException {
        return this.doRequest("GET", url, null, headerMaps);
    }

    public Response head(String url, Map<String, String> headerMaps) throws IOException {
        return this.doRequest("HEAD", url, null, headerMaps);
    }

    public Response options(String url, Map<String, String> headerMaps) throws IOException {
        return this.doRequest("OPTIONS", url, null, headerMaps);
    }

    public Response doRequest(String type, String url, RequestBody body, Map<String, String> headerMaps) throws IOException {
        return this.doOkRequest(type, url, body, headerMaps);
    }

    private OkHttpClient getClient(String url) throws MalformedURLException {
        return this.checkSSL(url) ? this.okHttpsClient : this.okHttpClient;
    }

    /**
     * The header map replaces the builder's headers only when it is non-empty; a null or empty map
     * adds none.
     */
    public Response doOkRequest(String method, String url, RequestBody body, Map<String, String> headerMaps) throws IOException {
        Response response = null;

        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (null != headerMaps && headerMaps.size() > 0) {
                builder.headers(Headers.of(headerMaps));
            }

            // OkHttp requires a body for PUT, POST and PATCH, so a null body becomes an empty byte
            // array. A method string not listed here leaves no method set, and the request goes
            // out as the builder's default GET.
            switch(method) {
                case "PUT":
                case "POST":
                case "DELETE":
                case "PATCH":
                    RequestBody requestBody = body;
                    if (null == body) {
                        requestBody = RequestBody.create(null, new byte[0]);
                    }

                    builder.method(method, requestBody);
                    break;
                case "GET":
                case "HEAD":
                case "OPTIONS":
                    builder.method(method, null);
            }

            Request request = builder.build();
            OkHttpClient client = this.getClient(url);
            response = client.newCall(request).execute();
            // Non-success here means the interceptor's retries are used up; handleRequestError
            // always throws, so only successful responses reach the return.
            if (!response.isSuccessful()) {
                this.handleRequestError(url, method, response);
            }

            return response;
        } catch (Exception e) {
            // Any failure closes the response, including the IOException built from an error
            // response, so a failed response is never left open for the caller.
            if (null != response) {
                response.close();
            }

            throw e;
        }
    }

    private void handleRequestError(String url, String method, Response response) throws IOException {
        StringBuilder sharedMessage = new StringBuilder();
        sharedMessage.append("method : ").append(method).append(", ").append("request for url : ").append(url).append(" failed");
        if (null == response) {
            sharedMessage.append(" due to response is null.");
            throw new IOException(sharedMessage.toString());
        } else {
            sharedMessage.append(", code : ").append(response.code());
            if (null != response.message() && !response.message().isEmpty()) {
                sharedMessage.append(", message : ").append(response.message());
            }

            // The cause carries the same message when a body exists, and is an empty Throwable
            // otherwise.
            Throwable throwable = null;
            if (null != response.body()) {
                String errorResponse = response.body().string();
                sharedMessage.append(" error-response : ").append(errorResponse);
                throwable = new Throwable(sharedMessage.toString());
            } else {
                throwable = new Throwable();
            }

            log.warn(sharedMessage.toString());
            throw new IOException(sharedMessage.toString(), throwable);
        }
    }

    public OkHttpClient getOkHttpClient() {
        return this.okHttpClient;
    }

    public OkHttpClient getOkHttpsClient() {
        return this.okHttpsClient;
    }

    /**
     * The setters change a cached instance that other getInstance callers with the same settings
     * also hold, so the new client reaches them too.
     */
    public void setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    public void setOkHttpsClient(OkHttpClient okHttpsClient) {
        this.okHttpsClient = okHttpsClient;
    }

    /**
     * Two instances are equal when both client fields are equal by their own equals, with null
     * matching null; canEqual keeps this symmetric with subclasses that override it.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof OkHttpUtils)) {
            return false;
        } else {
            OkHttpUtils other = (OkHttpUtils)o;
            if (!other.canEqual(this)) {
                return false;
            } else {
                httpClientMatches: {
                    Object this$okHttpClient = this.getOkHttpClient();
                    Object other$okHttpClient = other.getOkHttpClient();
                    if (this$okHttpClient == null) {
                        if (other$okHttpClient == null) {
                            break httpClientMatches;
                        }
                    } else if (this$okHttpClient.equals(other$okHttpClient)) {
                        break httpClientMatches;
                    }

                    return false;
                }

                Object this$okHttpsClient = this.getOkHttpsClient();
                Object other$okHttpsClient = other.getOkHttpsClient();
                if (this$okHttpsClient == null) {
                    if (other$okHttpsClient != null) {
                        return false;
                    }
                } else if (!this$okHttpsClient.equals(other$okHttpsClient)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof OkHttpUtils;
    }

    /**
     * Combines the same two fields, with multiplier 59 and 43 for null, so equal instances hash
     * alike.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $okHttpClient = this.getOkHttpClient();
        result = result * PRIME + ($okHttpClient == null ? 43 : $okHttpClient.hashCode());
        Object $okHttpsClient = this.getOkHttpsClient();
        result = result * PRIME + ($okHttpsClient == null ? 43 : $okHttpsClient.hashCode());
        return result;
    }

    public String toString() {
        return "OkHttpUtils(okHttpClient=" + this.getOkHttpClient() + ", okHttpsClient=" + this.getOkHttpsClient() + ")";
    }

    /**
     * Retry policy read by the interceptor: retryTimes extra attempts after the first, with sleep
     * seconds as the base delay; the one-argument constructor keeps sleep 3 and INCREASING.
     */
    public static class Retries {
        private int retryTimes;
        private int sleep = 3;
        private OkHttpUtils.Retries.RetryType retryType = OkHttpUtils.Retries.RetryType.INCREASING;

        public Retries(int retryTimes, int sleep, OkHttpUtils.Retries.RetryType retryType) {
            this.retryTimes = retryTimes;
            this.sleep = sleep;
            this.retryType = retryType;
        }

        public Retries(int retryTimes) {
            this.retryTimes = retryTimes;
        }

        /**
         * An interrupt cuts the sleep short and is only printed; the interrupt status is not set
         * again, and the retry loop goes on to the next attempt.
         */
        public void sleepForRetry(int currentRetries) {
            int sleepInSeconds = this.getRetrySleepInSeconds(currentRetries);

            try {
                Thread.sleep(sleepInSeconds * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        /**
         * currentRetries is the attempt that just failed, starting at 1. INCREASING sums i times
         * sleep for i from 0 to currentRetries - 1, so with sleep 3 attempts 1, 2 and 3 wait 0, 3
         * and 9 seconds. REGULAR waits currentRetries times sleep, which gives 3, 6 and 9 seconds.
         */
        public int getRetrySleepInSeconds(int currentRetries) {
            int sleepInSeconds = 0;
            // A null retryType, possible through the three-argument constructor or the setter,
            // makes this call throw NullPointerException.
            if (this.retryType.equals(OkHttpUtils.Retries.RetryType.INCREASING)) {
                for(int i = 0; i < currentRetries; ++i) {
                    sleepInSeconds += i * this.sleep;
                }
            } else {
                sleepInSeconds = currentRetries * this.sleep;
            }

            return sleepInSeconds;
        }

        public int getRetryTimes() {
            return this.retryTimes;
        }

        public int getSleep() {
            return this.sleep;
        }

        public OkHttpUtils.Retries.RetryType getRetryType() {
            return this.retryType;
        }

        public void setRetryTimes(int retryTimes) {
            this.retryTimes = retryTimes;
        }

        public void setSleep(int sleep) {
            this.sleep = sleep;
        }

        public void setRetryType(OkHttpUtils.Retries.RetryType retryType) {
            this.retryType = retryType;
        }

        /**
         * Compares retryTimes, sleep and retryType, the same values the Retries form of
         * getInstance puts in its cache key.
         */
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof OkHttpUtils.Retries)) {
                return false;
            } else {
                OkHttpUtils.Retries other = (OkHttpUtils.Retries)o;
                if (!other.canEqual(this)) {
                    return false;
                } else if (this.getRetryTimes() != other.getRetryTimes()) {
                    return false;
                } else if (this.getSleep() != other.getSleep()) {
                    return false;
                } else {
                    Object this$retryType = this.getRetryType();
                    Object other$retryType = other.getRetryType();
                    if (this$retryType == null) {
                        if (other$retryType != null) {
                            return false;
                        }
                    } else if (!this$retryType.equals(other$retryType)) {
                        return false;
                    }

                    return true;
                }
            }
        }

        protected boolean canEqual(Object other) {
            return other instanceof OkHttpUtils.Retries;
        }

        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getRetryTimes();
            result = result * PRIME + this.getSleep();
            Object $retryType = this.getRetryType();
            result = result * PRIME + ($retryType == null ? 43 : $retryType.hashCode());
            return result;
        }

        public String toString() {
            return "OkHttpUtils.Retries(retryTimes=" + this.getRetryTimes() + ", sleep=" + this.getSleep() + ", retryType=" + this.getRetryType() + ")";
        }

        /**
         * INCREASING waits nothing after the first failure and then a growing running sum; REGULAR
         * waits a fixed multiple of the attempt number.
         */
        public static enum RetryType {
            INCREASING,
            REGULAR;
        }
    }
}
