package com.wellerix.server.web.cmf.cloud;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.cloud.CloudConstants;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Fetches metadata information from the EC2 instance metadata API. Used to detect if CM is
 * running on EC2 and determine its public hostname and region.
 */
public class EC2MetadataFetcher {
    private static final Logger LOG =
            LoggerFactory.getLogger(EC2MetadataFetcher.class);

    // 2s connect timeout.
    private static final int EC2_METADATA_TIMEOUT = 2000;

    // IP of the EC2 Metadata API Endpoint.
    private static final String EC2_METADATA_ENDPOINT = "http://169.254.169.254/latest/";

    // For EC2 region
    private static final String EC2_METADATA_DOCUMENT =
            "dynamic/instance-identity/document";
    private static final String EC2_METADATA_REGION_KEY = "region";

    private static final String EC2_METADATA_PUBLIC_HOSTNAME =
            "meta-data/public-hostname";

    /**
     * Fetch the region from the EC2 metadata API. Returns a region corresponding to
     * CloudConstants.Region if possible, null otherwise.
     */
    public CloudConstants.Region getCMRegion() {
        // Null here means the request failed or was not answered in time, so region detection
        // falls through to the error log below.
        String response = fetchMetadata(EC2_METADATA_DOCUMENT);
        if (null != response) {
            Map<String, String> results;
            try {
                // A body that is not a JSON object ends detection with null instead of throwing to
                // the caller.
                results = JsonUtil.jsonStringToMap(response);
            } catch (JsonUtil.JsonRuntimeException e) {
                LOG.error("Could not parse EC2 API response: {}", e.getMessage());
                return null;
            }

            // If we can't find the region, just return null.
            String id = results.get(EC2_METADATA_REGION_KEY);
            if (null != id) {
                LOG.debug("EC2 region detected: {}", id);
                // A region id unknown to CloudConstants.Region is passed to byId as is; whatever
                // byId returns for it is returned here.
                return CloudConstants.Region.byId(id);
            } else {
                LOG.debug("Could not find region in API response: {}", results.toString());
            }
        }
        // Reached only when the fetch failed or the document had no region key; a parse failure
        // returns earlier without this log.
        LOG.error("EC2 region detection failed.");
        return null;
    }

    /**
     * Returns the raw response body, or null when the request fails, with no parsing or trimming.
     */
    public String getPublicHostname() {
        return fetchMetadata(EC2_METADATA_PUBLIC_HOSTNAME);
    }

    /**
     * Fetch metadata information from the EC2 metadata API endpoint. Returns the response as a
     * String, or null if the request fails.
     */
    @VisibleForTesting
    protected String fetchMetadata(String path) {
        try {
            // A new template and request factory are built on every call, so no connection state
            // is shared between lookups.
            RestTemplate rest = new RestTemplate();
            SimpleClientHttpRequestFactory requestFactory =
                    new SimpleClientHttpRequestFactory();
            // Only the connect phase is bounded at 2000 ms; no read timeout is set, so a stalled
            // response can block longer.
            requestFactory.setConnectTimeout(EC2_METADATA_TIMEOUT);
            rest.setRequestFactory(requestFactory);
            // Path is appended to a base ending in "/", so callers pass it without a leading
            // slash.
            return rest.getForObject(EC2_METADATA_ENDPOINT + path, String.class);
        } catch (RestClientException e) {
            // Logged at warn, not error, because failure is the normal outcome off EC2 and is
            // reported by returning null.
            LOG.warn("When attempting to determine if Cloudera Manager is installed on " +
                    "a machine in the public cloud, an error occurred." +
                    "This is expected if Cloudera Manager is not installed on a machine " +
                    "in the public cloud." +
                    "Error:" +
                    e.getMessage());
        }
        return null;
    }
}
