/*
 * Builds a JSON-ready snapshot of one host's agent for the upgrade page from a DbHost. The
 * constructor reads the heartbeat for the OS distro and last-seen time, then scans the active
 * components for agent, supervisord, Java and Hadoop details. Every field is final and set once.
 * isAgentHeartbeating reads lastSeenTimestamp, so the constructor sets that field before it
 * decides whether to blank the version strings. Callers compare the agent version with the server
 * version through isAlreadyUpgraded.
 */
package com.wellerix.server.web.cmf.upgrade;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.Distro;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.HostUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * Holds information about an agent that's being upgraded.
 * <p/>
 * This class is encoded with JSON, so all fields are annotated with the
 * @JsonProperty annotation.
 */
public class AgentInfo {

    /**
     * Matching is case-sensitive: cm_agent, Supervisord and hadoop need an exact name, while java
     * is matched as a name prefix.
     */
    private static final String COMP_CM_AGENT = "cm_agent";
    private static final String COMP_SUPERVISORD = "Supervisord";
    private static final String COMP_JAVA = "java";
    private static final String COMP_HADOOP = "hadoop";

    /**
     * Milliseconds since the epoch of the last heartbeat. It stays 0 when the host has no
     * heartbeat or no last-seen time, and then isAgentHeartbeating returns false.
     */
    @JsonProperty
    private final long lastSeenTimestamp;

    @JsonProperty
    private final String hostName;

    @JsonProperty
    private final String hostId;

    @JsonProperty
    private final String ipAddress;

    /**
     * JAVA_HOME values of the java-prefixed components, in iteration order, joined with ", ", e.g.
     * "/opt/a, /opt/b". Empty when there are none.
     */
    @JsonProperty
    private final String javaHomes;

    /**
     * Distro name and version separated by one space, e.g. name X with version 7 gives "X 7".
     * Empty without a heartbeat status or distro info.
     */
    @JsonProperty
    private final String osVersion;

    @JsonProperty
    private final String agentVersion;

    @JsonProperty
    private final String agentRelease;

    @JsonProperty
    private final String cdhVersion;

    @JsonProperty
    private final String supervisordVersion;

    public AgentInfo(DbHost host) {

        this.hostName = host.getName();
        this.hostId = host.getHostId();
        this.ipAddress = host.getIpAddress();

        DbHostHeartbeat hb = host.getHeartbeat();

        String osVersionStr         = "";
        String agentVersionStr      = "";
        String cdhVersionStr        = "";
        String supervisordVersionStr= "";
        String agentReleaseStr      = "";

        List<String> javaHomes      = Lists.newLinkedList();
        long lastSeenTimestamp      = 0;

        if (hb != null) {
            HostStatus status = hb.getHostStatus();
            if (status != null) {
                Distro d = status.getDistroInfo();
                if (d != null) {
                    osVersionStr = d.getName() + " " + d.getVersion();
                }
            }
            if (hb.getLastSeen() != null) {
                lastSeenTimestamp = hb.getLastSeen().getMillis();
            }
        }

        Collection<ComponentInfo> components = host.safeGetActiveComponents();
        for (ComponentInfo component : components) {
            String componentName = component.getName();
            // A null name is skipped because indexOf on it would throw; the equals checks call the
            // constant and would not.
            if (componentName == null) {
                continue;
            }

            // If several components share one of these names, the last one in iteration order
            // wins; only the java case accumulates values.
            if (COMP_CM_AGENT.equals(componentName)) {
                agentVersionStr = component.getComponentVersion();
                agentReleaseStr = component.getComponentRelease();
            } else if (COMP_SUPERVISORD.equals(componentName)) {
                supervisordVersionStr = component.getComponentVersion();
            } else if (componentName.indexOf(COMP_JAVA) == 0) {
                Map<String, String> configs = component.getComponentConfig();
                if (configs != null) {
                    String javaHome = configs.get("JAVA_HOME");
                    if (javaHome != null) {
                        javaHomes.add(javaHome);
                    }
                }
            } else if (COMP_HADOOP.equals(componentName)) {
                cdhVersionStr = HostUtils.getCdhVersionFromComponentInfo(component);
            }
        }

        // Assigned before the heartbeat check below, because isAgentHeartbeating reads this field.
        this.lastSeenTimestamp = lastSeenTimestamp;

        // if agent is not heart beating, do not report any information as the information may be stale
        // and will not help user to understand anything.
        if (!isAgentHeartbeating()) {
            // Only these four strings are cleared; agentRelease and javaHomes keep what the
            // components reported.
            agentVersionStr = "";
            osVersionStr    = "";
            cdhVersionStr   = "";
            supervisordVersionStr = "";
        }
        this.agentVersion = agentVersionStr;
        this.agentRelease = agentReleaseStr;
        this.javaHomes    = Joiner.on(", ").join(javaHomes);
        this.osVersion    = osVersionStr;
        this.cdhVersion   = cdhVersionStr;
        this.supervisordVersion = supervisordVersionStr;
    }

    @JsonIgnore
    public String getAgentVersion() {
        return agentVersion;
    }

    @JsonIgnore
    public boolean isAlreadyUpgraded(String cmVersion) {
        // Exact string equality with the raw agent version. An empty or null version does not
        // match a non-empty cmVersion, and cmVersion must not be null.
        return cmVersion.equals(agentVersion);
    }

    /**
     * Example: an agent last seen at T, checked at T+90 s, gives T+90000 before T+120000, so true;
     * at T+150 s it is false. With a timestamp of 0 the limit lies two minutes after the epoch, so
     * the result is false.
     */
    @JsonIgnore
    public boolean isAgentHeartbeating() {
        // the agent counts as heartbeating if it was seen within the last two minutes
        return Instant.now().isBefore(lastSeenTimestamp + (2 * 60 * 1000));
    }
}
