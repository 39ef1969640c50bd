/*
 * Fetches text or JSON over HTTP, with a per-host minimum gap between requests and retries with
 * back-off. Each attempt first reserves a time slot for its host in a shared map, then sends one
 * GET; the response status is turned into a result, a retry signal or an error. A 304 yields a
 * not-modified marker. A 429 or 5xx leads to a wait and a retry, and other 4xx statuses become
 * IOExceptions that are retried as well. Once the configured attempt count runs out, the last
 * failure is thrown. Timeouts, retry count and spacing come from the vulnerability section of the
 * injected properties.
 */
package com.aldatix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldatix.config.ForensicProperties;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * HTTP JSON client with polite per-host throttling and exponential back-off.
 */
@Service
public class HttpFetchService {

    private static final Logger logger = LoggerFactory.getLogger(HttpFetchService.class);

    private final ForensicProperties properties;
    private final ObjectMapper objectMapper;
    private final HttpClient client;
    /**
     * Time of the last request per host, or of the slot reserved for the next one, in epoch
     * milliseconds. It is shared by all threads that use this service.
     */
    private final ConcurrentHashMap<String, Long> lastRequestAt = new ConcurrentHashMap<>();

    public HttpFetchService(ForensicProperties properties, ObjectMapper objectMapper) {
        this.properties = properties;
        this.objectMapper = objectMapper;
        // The same configured seconds value serves as the connect timeout here and as the
        // per-request timeout in request. The NORMAL policy follows redirects except from HTTPS to
        // HTTP.
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(properties.getVulnerability().getRequestTimeoutSeconds()))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    public JsonNode getJson(String url) throws IOException, InterruptedException {
        // Parses the whole body as one JSON tree; a body that is not JSON surfaces as Jackson's
        // IOException subtype.
        return objectMapper.readTree(getText(url));
    }

    public String getText(String url) throws IOException, InterruptedException {
        // Without a date, no If-Modified-Since header is sent, so a body is expected; bodyOrThrow
        // turns an unexpected 304 into an IllegalStateException.
        return getText(url, null).bodyOrThrow();
    }

    /**
     * Conditional fetch: sends {@code If-Modified-Since} when a value is given
     * and treats {@code 304 Not Modified} as "unchanged since last sync"
     * instead of an error.
     */
    public ConditionalBody getText(String url, String ifModifiedSince)
            throws IOException, InterruptedException {
        // At least one attempt is made even if the setting is zero or negative.
        int maxRetries = Math.max(1, properties.getVulnerability().getMaxRetries());
        IOException lastIo = null;

        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            // Throttling runs before every attempt, retries included, so the back-off wait and the
            // host gap add up.
            throttle(url);
            try {
                ConditionalResult result = request(url, ifModifiedSince);
                if (result.notModified()) {
                    return ConditionalBody.NOT_MODIFIED;
                }
                // lastModified is the server's Last-Modified header, or null, and a caller can
                // pass it as the next ifModifiedSince.
                return new ConditionalBody(false, result.body(), result.lastModified());
            } catch (TooManyRequests rateLimit) {
                lastIo = new IOException("Rate limited by " + hostOf(url) + " on attempt " + attempt);
                sleepQuietly(retryDelayMs(attempt, rateLimit.retryAfterSeconds));
            } catch (RetriableStatus retriableStatus) {
                lastIo = new IOException("HTTP " + retriableStatus.status + " from " + hostOf(url)
                        + " on attempt " + attempt);
                sleepQuietly(retryDelayMs(attempt, 0));
            } catch (IOException e) {
                lastIo = e;
                logger.warn("[vuln] attempt {}/{} to {} failed: {}", attempt, maxRetries, hostOf(url), e.getMessage());
                sleepQuietly(retryDelayMs(attempt, 0));
            }
        }
        // The loop runs at least once and every caught failure sets lastIo, so the fallback
        // message is only a guard.
        throw lastIo != null ? lastIo : new IOException("Fetch failed for " + url);
    }

    /**
     * Result of a conditional fetch: either a fresh body, or {@code notModified}
     * (304) meaning the local cache is still valid.
     */
    public record ConditionalBody(boolean notModified, String body, String lastModified) {
        /**
         * Shared instance for every 304; its body and date are null.
         */
        public static final ConditionalBody NOT_MODIFIED = new ConditionalBody(true, null, null);

        public String bodyOrThrow() {
            if (notModified) {
                throw new IllegalStateException("Body requested for a 304 response");
            }
            return body;
        }
    }

    /**
     * Per-attempt outcome used only inside the class, separate from the public record.
     */
    private record ConditionalResult(boolean notModified, String body, String lastModified) {}

    private ConditionalResult request(String url, String ifModifiedSince)
            throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(properties.getVulnerability().getRequestTimeoutSeconds()))
                .header("User-Agent", "Project-Chunkat-Forensic-Platform/1.0 (vulnerability intelligence sync)")
                .header("Accept", "application/json, text/html;q=0.9, */*;q=0.8")
                .GET();
        // A blank value is treated like null, so no conditional header is sent.
        if (ifModifiedSince != null && !ifModifiedSince.isBlank()) {
            builder.header("If-Modified-Since", ifModifiedSince);
        }

        // The body is read fully into a String whatever the status.
        HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        int status = response.statusCode();

        if (status == 304) {
            return new ConditionalResult(true, null, null);
        }
        // Throwing unchecked signals lets request keep its IOException signature while the loop
        // tells rate limits and server errors apart from other failures.
        if (status == 429) {
            long retryAfter = parseRetryAfter(response);
            throw new TooManyRequests(retryAfter);
        }
        if (status >= 500) {
            throw new RetriableStatus(status);
        }
        if (status >= 400) {
            throw new IOException("HTTP " + status + " from " + hostOf(url));
        }
        // Only the first Last-Modified value is kept; the result is null when the header is
        // absent.
        String lastModified = response.headers().firstValue("Last-Modified").orElse(null);
        return new ConditionalResult(false, response.body(), lastModified);
    }

    private void throttle(String url) throws InterruptedException {
        String host = hostOf(url);
        long interval = properties.getVulnerability().getMinRequestIntervalMs();
        // Each request reserves its slot atomically, so concurrent fetches from one host queue up.
        // Example: previous=1000, interval=500, now=1200 reserves 1500, a 300 ms wait.
        long slot = lastRequestAt.merge(host, System.currentTimeMillis(),
                (previous, now) -> Math.max(previous + interval, now));
        // The clock is read again after the merge. The first request for a host stores the current
        // time, so its wait is about zero.
        long waitMs = slot - System.currentTimeMillis();
        if (waitMs > 0) {
            Thread.sleep(waitMs);
        }
    }

    /**
     * A server-given delay is capped at 60 seconds, so Retry-After 120 yields 60000 ms. Without
     * one, attempt 6 would compute 32000 ms and is cut to 30000.
     */
    private long retryDelayMs(int attempt, long retryAfterSeconds) {
        if (retryAfterSeconds > 0) {
            return Math.min(retryAfterSeconds * 1000L, 60_000L);
        }
        // 1s, 2s, 4s … capped at 30s
        return Math.min(1000L * (1L << (attempt - 1)), 30_000L);
    }

    private void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            // Restoring the interrupt flag makes the next throttle sleep throw
            // InterruptedException at once, so an interrupt during back-off ends the fetch when
            // another attempt follows.
            Thread.currentThread().interrupt();
        }
    }

    private long parseRetryAfter(HttpResponse<String> response) {
        return response.headers().firstValue("Retry-After")
                .map(value -> {
                    try {
                        // Only the whole-seconds form is understood. An HTTP-date or other text
                        // yields 0, which falls back to exponential back-off.
                        return Long.parseLong(value.trim());
                    } catch (NumberFormatException ex) {
                        return 0L;
                    }
                })
                .orElse(0L);
    }

    private String hostOf(String url) {
        try {
            // The host is the throttle key, so different paths on one host share one slot
            // sequence; a URL that URI.create rejects uses the full string as its key.
            return URI.create(url).getHost();
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Carries the parsed Retry-After seconds, which are 0 when the header is missing or
     * unparseable.
     */
    private static final class TooManyRequests extends RuntimeException {
        private final long retryAfterSeconds;
        private TooManyRequests(long retryAfterSeconds) { this.retryAfterSeconds = retryAfterSeconds; }
    }

    /**
     * Carries the 5xx status for the retry message.
     */
    private static final class RetriableStatus extends RuntimeException {
        private final int status;
        private RetriableStatus(int status) { this.status = status; }
    }
}
