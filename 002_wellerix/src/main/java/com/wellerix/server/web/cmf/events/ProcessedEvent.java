package com.wellerix.server.web.cmf.events;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.HealthEvent;
import com.wellerix.cmf.event.HealthEventSerializer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;

/**
 * Wraps another {@link Event} instance to remove some of the lower-level
 * complexity in event objects.
 */
public class ProcessedEvent implements Event {
    /** Used to compute start/end times for search query parameters. */
    public static final int SEARCH_MARGIN_IN_MILLIS = 1000 * 60 * 5;

    private final String serviceURL;
    private final String roleURL;
    private final String timestamp;
    private final String hostURL;
    /**
     * The source for every field not cached here; most getters derive their value from it through
     * EventUtil on each call.
     */
    private final Event wrappedEvent;
    private final Long serviceId;
    private final List<HealthEvent.HealthEventTestResult> testResults;

    /**
     * Wraps the passed in event; test results are extracted only for
     * health check events.
     * @param event the wrapped event
     */
    public ProcessedEvent(Event event, CmfEntityManager manager) {
        // A null event fails here, before the timestamp is read.
        Preconditions.checkNotNull(event);
        this.wrappedEvent = event;
        // Cache the humanized timestamp string
        this.timestamp = Humanize.humanizeDateTimeMedium(new Instant(event.getTimestamp().getTime()));

        // Without an entity manager no lookups are done and all URLs and the service id stay null.
        if (manager != null) {
            // Try to find the service, and use it to get the service URL
            DbService service = manager.findServiceByName(getService());
            if (service != null) {
                // Try to add nameservice to URL if present.
                String url = CmfPath.to(CmfPath.Type.DEFAULT, service);
                String nameservice = EventUtil.getNameservice(event);
                // The nameservice goes into the key query parameter, URL-encoded so that
                // characters such as spaces or '&' cannot break the query string.
                if (nameservice != null) {
                    try {
                        url += "?key=" + URLEncoder.encode(nameservice, "UTF8");
                    } catch (UnsupportedEncodingException e) {
                        // Ignore
                    }
                }
                serviceURL = url;
                // Kept for getConfigEventURL; it is null whenever the service could not be found.
                serviceId = service.getId();
            } else {
                serviceURL = null;
                serviceId = null;
            }

            // Try to find the host, and use it to get the host URL
            DbHost host = manager.findHostByHostName(getHost());
            if (host != null) {
                hostURL = CmfPath.to(CmfPath.Type.DEFAULT, host);
            } else {
                hostURL = null;
            }
            // Try to find the role, and use it to get the role URL
            DbRole role = manager.findRoleByName(getRole());
            if (role != null) {
                roleURL = CmfPath.to(CmfPath.Type.DEFAULT, role);
            } else {
                roleURL = null;
            }
        } else {
            serviceURL = null;
            serviceId = null;
            hostURL = null;
            roleURL = null;
        }

        // Non-health-check events get a shared empty list, so getTestResults never returns null.
        if (!EventUtil.isHealthCheckEvent(event)) {
            this.testResults = Collections.emptyList();
            return;
        }

        this.testResults = HealthEventSerializer.extractHealthEventTestResults(event);
    }

    /** Returns a list of test results, which is empty for non-health-check events */
    public List<HealthEvent.HealthEventTestResult> getTestResults() {
        return testResults;
    }

    public String getService() {
        return EventUtil.getService(wrappedEvent);
    }

    /**
     * Displays a more pleasant string representing the Service associated with
     * this event.
     *
     * @return human readable name of Service associated with this event.
     */
    public String getServiceDisplayName() {
        return EventUtil.getServiceDisplayName(wrappedEvent);
    }

    public String getServiceType() {
        return EventUtil.getServiceType(wrappedEvent);
    }

    public String getRole() {
        return EventUtil.getRole(wrappedEvent);
    }

    public String getType() {
        EventCategory category = EventUtil.getCategory(wrappedEvent);
        return category == null ? null : category.toString();
    }

    public List<EventCode> getAllCodes() {
        return EventUtil.getAllCodes(wrappedEvent);
    }

    @Override
    public Date getTimestamp() {
        return wrappedEvent.getTimestamp();
    }

    public String getTimestampAsString() {
        return timestamp;
    }

    public String getHost() {
        return EventUtil.getFirstHost(wrappedEvent);
    }

    public String getSeverity() {
        EventSeverity severity = EventUtil.getSeverity(wrappedEvent);
        return severity == null ? null : severity.name();
    }

    public String getEventCode() {
        EventCode code = EventUtil.getFirstCode(wrappedEvent);
        return code == null ? null : code.name();
    }

    @Override
    public Map<String, List<String>> getAttributes() {
        return wrappedEvent.getAttributes();
    }

    @Override
    public String getContent() {
        return wrappedEvent.getContent();
    }

    public String getHostURL() {
        return hostURL;
    }

    public String getServiceURL() {
        return serviceURL;
    }

    public String getRoleType() {
        return EventUtil.getRoleType(wrappedEvent);
    }

    public String getRoleURL() {
        return roleURL;
    }

    /**
     * Only log events and config revision events have a detail link; all other codes, and an
     * unknown or missing code, give null.
     */
    public String getUrl() {
        EventCode code = EventCode.safeCode(getEventCode());
        if (code == null) return null;
        switch (code) {
            case EV_LOG_EVENT:
                return getLogEventURL();
            case EV_CONFIG_REVISION_CREATED:
                return getConfigEventURL();
            default:
                return null;
        }
    }

    private String getLogEventURL() {
        return buildLogEventURL(
                Long.toString(getTimestamp().getTime()),
                getContent(), getHost(),
                EventUtil.getLogLevel(wrappedEvent),
                getRoleType(), getService());
    }

    /**
     * Builds the URL of a log search around the given event time.
     * @param timestampStr timestamp string for event (in millis)
     * @param query search query
     * @param host host
     * @param logLevel logging level
     * @param roleType role type
     * @param service service
     * @return returns full string of a URL that shows the log events.
     */
    public static String buildLogEventURL(String timestampStr,
                                          String query, String host,
                                          String logLevel,
                                          String roleType,
                                          String service) {
        // Null arguments are left out, so the search is not narrowed on those fields.
        Map<String, Object> params = Maps.newHashMap();

        if (query != null) {
            // Take the first line only.
            params.put("query",
                       Pattern.quote(query.split("\\r?\\n")[0]));
        }

        if (host != null) {
            params.put("host", host);
        }
        if (logLevel != null) {
            params.put("logLevel", logLevel);
        }
        if (roleType != null) {
            params.put("roleType", roleType);
        }
        if (service != null) {
            params.put("service", service);
        }

        // Set the start and end time
        if (StringUtils.isNumeric(timestampStr)) {
            long timestamp = Long.parseLong(timestampStr);
            // The window is five minutes on either side; for 1,000,000,000 ms it runs from
            // 999,700,000 to 1,000,300,000.
            params.put("startTime", timestamp - SEARCH_MARGIN_IN_MILLIS);
            params.put("endTime", timestamp + SEARCH_MARGIN_IN_MILLIS);
        }

        // Always search on load
        params.put("searchOnLoad", true);
        return CmfPath.buildGetUrl("/cmf/process/all/logs/search", params);
    }

    private String getConfigEventURL() {
        String oldRevision = EventUtil.getOldConfigRevision(wrappedEvent);
        String newRevision = EventUtil.getNewConfigRevision(wrappedEvent);
        // Uses the id found in the constructor; it is null when the service was not found or no
        // entity manager was given.
        String configDiffUrl = CmfPath.to(CmfPath.Type.CONFIG_REVISIONS_DIFF, serviceId);
        // The revision ids are appended unencoded, old one first, then new.
        return configDiffUrl + "?id=" + oldRevision + "&id=" + newRevision;
    }

    public boolean isAlert() {
        return EventUtil.isAlert(wrappedEvent);
    }

    public boolean isHealthCheckEvent() {
        return EventUtil.isHealthCheckEvent(wrappedEvent);
    }
}
