/*
 * Shared HTTP plumbing for the posting senders. configure builds one client and makes sure the
 * context has a cookie store; postData encodes one field into a form; execute posts it, attaching
 * stored cookies and saving new ones. configure must run before any send, since execute uses both
 * the client and the store it sets up, and close releases the client. Subclasses decide what to
 * post and when.
 */
package com.sensorsdata.analytics.tools.logagent.sender;

import com.sensorsdata.analytics.extractor.progress.LogAgentContext;
import com.sensorsdata.analytics.tools.logagent.ServiceClient;
import com.sensorsdata.platform.common.Constants;
import com.sensorsdata.platform.common.utils.GzipUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.fasterxml.jackson.core.JsonProcessingException;
import shaded.com.fasterxml.jackson.databind.node.ObjectNode;
import shaded.org.apache.http.HttpStatus;
import shaded.org.apache.http.Header;
import shaded.org.apache.http.NameValuePair;
import shaded.org.apache.http.client.entity.UrlEncodedFormEntity;
import shaded.org.apache.http.client.methods.CloseableHttpResponse;
import shaded.org.apache.http.client.methods.HttpPost;
import shaded.org.apache.http.entity.ContentType;
import shaded.org.apache.http.entity.StringEntity;
import shaded.org.apache.http.impl.client.CloseableHttpClient;
import shaded.org.apache.http.impl.client.HttpClients;
import shaded.org.apache.http.message.BasicNameValuePair;
import shaded.org.apache.http.util.EntityUtils;

/**
 * The senders that post to the service. Records go to the target URI as form fields: gzip=1,
 * instance_id, and data (one record) or data_list (a JSON array), each gzip-compressed and base64
 * encoded. Cookies the service sets are kept in the context's cookie store and sent back, so a
 * sticky session survives restarts.
 */
abstract class HttpSender implements Sender {
    private static final Logger logger = LoggerFactory.getLogger(HttpSender.class);

    /**
     * Set by configure; close closes it and sets it back to null.
     */
    private CloseableHttpClient client;

    @Override
    public void configure(LogAgentContext context) throws Exception {
        // The client's own cookie handling is off because execute reads and writes cookies by hand
        // against the context's store, which lives on the context rather than the client.
        client = HttpClients.custom().disableCookieManagement().setDefaultRequestConfig(ServiceClient.REQUEST_CONFIG).build();
        // An existing store is kept; only a null one is replaced by an empty map.
        if (context.getCookieStore() == null) {
            context.setCookieStore(new ConcurrentHashMap<>());
        }
    }

    @Override
    public boolean flush(LogAgentContext context) throws Exception {
        // Nothing is buffered at this level; BatchSender overrides this.
        return true;
    }

    @Override
    public boolean updateProgressFile() {
        return true;
    }

    /**
     * POST of the context's JSON to the service URI.
     */
    @Override
    public void sendContext(LogAgentContext context) throws Exception {
        HttpPost post = new HttpPost(context.getServiceUri());
        post.setEntity(new StringEntity(context.toString(), ContentType.APPLICATION_JSON));
        Pair<Integer, String> answer = execute(post, context);
        // A non-200 answer is only logged; the method does not throw for it.
        if (answer.getLeft() != HttpStatus.SC_OK) {
            logger.warn("Send context to service failed. [status={}, answer={}]", answer.getLeft(), answer.getRight());
        }
    }

    @Override
    public void close(LogAgentContext context) throws IOException {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    static String toJson(ObjectNode record) throws JsonProcessingException {
        return Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(record);
    }

    /**
     * Posts one encoded field (data or data_list) to the URI; returns the HTTP status and body.
     */
    Pair<Integer, String> postData(URI uri, String field, String json, LogAgentContext context, Header... headers)
            throws IOException {
        List<NameValuePair> form = new ArrayList<>();
        // The payload becomes UTF-8 bytes, then gzip-compressed, then base64-encoded so it fits a
        // text form field; gzip=1 marks that encoding.
        form.add(new BasicNameValuePair(field,
                Base64.getEncoder().encodeToString(GzipUtils.compressGzip(json.getBytes(StandardCharsets.UTF_8)))));
        form.add(new BasicNameValuePair("gzip", "1"));
        // The instance_id field is left out while the context has no id.
        if (context.getInstanceId() != null) {
            form.add(new BasicNameValuePair("instance_id", context.getInstanceId()));
        }
        HttpPost post = new HttpPost(uri);
        // Extra headers, such as DebugSender's Dry-Run, are set here; without any, the varargs
        // array is empty.
        post.setHeaders(headers);
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        return execute(post, context);
    }

    private Pair<Integer, String> execute(HttpPost post, LogAgentContext context) throws IOException {
        Map<String, String> cookies = context.getCookieStore();
        if (!cookies.isEmpty()) {
            // All stored cookies go into one header as name=value pairs joined by "; "; for
            // example, a=1 and b=2 give "a=1; b=2", in the map's order.
            post.addHeader("Cookie", cookies.entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("; ")));
        }
        try (CloseableHttpResponse response = client.execute(post)) {
            for (Header header : response.getHeaders("Set-Cookie")) {
                // Only the first name=value of each Set-Cookie is kept, and attributes after the
                // first ';' are dropped. For example, "sid=abc; Path=/" stores sid as abc. A part
                // without '=' is skipped, and a repeated name overwrites the older value.
                String[] nameValue = header.getValue().split(";", 2)[0].split("=", 2);
                if (nameValue.length == 2) {
                    cookies.put(nameValue[0].trim(), nameValue[1].trim());
                }
            }
            // A response without an entity yields an empty body.
            String body = response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // The status is returned, not thrown, so each caller decides what a non-200 answer
            // means.
            return Pair.of(response.getStatusLine().getStatusCode(), body);
        }
    }
}
