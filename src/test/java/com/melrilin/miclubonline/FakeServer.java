package com.melrilin.miclubonline;

import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The servers the app talks to, for tests: answers each URL with the body set for it, or fails
 * with no connection, and records every request's URL and body.
 */
class FakeServer extends BaseHttpStack {
    final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
    final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> answers = new ConcurrentHashMap<>();

    void answer(String url, String body) {
        answers.put(url, body);
    }

    /**
     * The body last sent to url, or null when none was.
     */
    String lastBody(String url) {
        // Locked on urls because executeRequest adds to both lists under the same lock, so index i
        // of urls always pairs with index i of bodies.
        synchronized (urls) {
            int i = urls.lastIndexOf(url);
            return i < 0 ? null : bodies.get(i);
        }
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException {
        byte[] body;
        // Wrapped because this override declares only IOException.
        try {
            body = request.getBody();
        } catch (Exception e) {
            throw new IOException(e);
        }
        synchronized (urls) {
            urls.add(request.getUrl());
            // A request with no body is recorded as an empty string, so lastBody gives null only
            // for URLs never sent.
            bodies.add(body == null ? "" : new String(body, StandardCharsets.UTF_8));
        }
        String answer = answers.get(request.getUrl());
        // An unset URL fails like an unreachable server, after the request has already been
        // recorded.
        if (answer == null) throw new IOException("no answer for " + request.getUrl());
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        return new HttpResponse(200, Collections.emptyList(), bytes.length, new ByteArrayInputStream(bytes));
    }
}
