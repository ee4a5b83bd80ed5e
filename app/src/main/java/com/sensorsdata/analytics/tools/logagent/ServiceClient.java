package com.sensorsdata.analytics.tools.logagent;

import com.sensorsdata.analytics.extractor.common.LogAgentServiceInfoEntry;
import com.sensorsdata.analytics.extractor.common.exception.ExitException;
import com.sensorsdata.analytics.extractor.progress.LogAgentContext;
import com.sensorsdata.analytics.extractor.progress.SourceProgress;
import com.sensorsdata.platform.common.Constants;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.apache.http.HttpStatus;
import shaded.org.apache.http.client.config.RequestConfig;
import shaded.org.apache.http.client.methods.CloseableHttpResponse;
import shaded.org.apache.http.client.methods.HttpGet;
import shaded.org.apache.http.client.utils.URIBuilder;
import shaded.org.apache.http.impl.client.CloseableHttpClient;
import shaded.org.apache.http.impl.client.HttpClients;
import shaded.org.apache.http.util.EntityUtils;

/**
 * Asks the service (GET on the context's service URI, .../log_agent) for this agent's state. The
 * request names the agent by logagent_id, path and pattern (and project when set; a token rides in
 * the URI's query); the answer is the JSON of a LogAgentServiceInfoEntry.
 */
public class ServiceClient {
    private static final Logger logger = LoggerFactory.getLogger(ServiceClient.class);

    /**
     * 30 seconds for connecting and for each read.
     */
    public static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(30000).setConnectionRequestTimeout(30000).setSocketTimeout(30000).build();

    private ServiceClient() {
    }

    /**
     * A 401 or 403 answer is a refusal the user must fix in the config (token, project) and
     * becomes an ExitException; any other failure is an IOException, so the run is retried.
     */
    public static LogAgentServiceInfoEntry getProgress(LogAgentContext context) throws IOException, URISyntaxException {
        URIBuilder builder = new URIBuilder(context.getServiceUri())
                .addParameter("logagent_id", context.getLogAgentId())
                .addParameter("path", context.getSourcePath())
                .addParameter("pattern", context.getFileMatchPattern());
        if (context.getProject() != null) {
            builder.addParameter("project", context.getProject());
        }
        HttpGet get = new HttpGet(builder.build());
        logger.info("Get progress from service. [uri={}]", get.getURI());
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(REQUEST_CONFIG).build();
             CloseableHttpResponse response = client.execute(get)) {
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
                throw new ExitException("Service refused the request (HTTP " + status + "): " + body);
            }
            if (status != HttpStatus.SC_OK) {
                throw new IOException("Unexpected answer from service (HTTP " + status + "): " + body);
            }
            LogAgentServiceInfoEntry entry = Constants.DEFAULT_OBJECT_MAPPER.readValue(body, LogAgentServiceInfoEntry.class);
            if (entry.getId() == null) {
                throw new IOException("Service answer has no instance id: " + body);
            }
            // A new agent has no progress yet at the service: it starts at the first file.
            if (entry.getSourceProgress() == null) {
                entry.setSourceProgress(new SourceProgress());
            }
            return entry;
        }
    }
}
