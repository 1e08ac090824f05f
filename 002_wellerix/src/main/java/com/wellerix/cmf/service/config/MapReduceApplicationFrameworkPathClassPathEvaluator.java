/*
 * Works out a MapReduce config value by replacing the "{version}" placeholder in a parameter's
 * value with the hadoop-mapreduce version. evaluateConfig first reads the version from the
 * YARN_HADOOP_MAPREDUCE_VERSION parameter. If that is unset, it picks a commissioned
 * ResourceManager in GOOD health through getResourceManagerRole. It then reads the version from
 * the component list in that host's heartbeat through getVersion and extractVersionFromHeartBeat.
 * If the value or the version is missing, it throws when the parameter is required for the
 * release, and otherwise returns an empty list.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.common.Util;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapReduceApplicationFrameworkPathClassPathEvaluator<T> extends AbstractGenericConfigEvaluator {

    /**
     * Supplies the raw value, the role types and property names, the final flag and the
     * required-per-release rule used by evaluateConfig.
     */
    private final ParamSpec<T> paramSpec;

    private static final Logger LOG =
        LoggerFactory.getLogger(MapReduceApplicationFrameworkPathClassPathEvaluator.class.getName());
    /**
     * Wraps LOG so the repeated "no healthy ResourceManager" error is throttled over a 15-minute
     * window rather than logged on every evaluation.
     */
    private static final Logger THROTTLED_LOG =
            new ThrottlingLogger(LOG, Duration.standardMinutes(15));

    /**
     * Component name matched against ComponentInfo.getName() in the heartbeat, and also used in
     * log messages.
     */
    public static final String MAPREDUCE_COMPONENT_NAME = "hadoop-mapreduce";

    /**
     * Role types and the version-to-property-name map come from the ParamSpec, so one spec drives
     * both which roles get the property and what it is called.
     */
    protected MapReduceApplicationFrameworkPathClassPathEvaluator(ParamSpec<T> paramSpec) {
        super(paramSpec.getRoleTypesToEmitFor(),
                paramSpec.getPropertyNameMap());
        this.paramSpec = paramSpec;
    }

    @Override
    protected List<EvaluatedConfig> evaluateConfig(
            ConfigEvaluationContext context, String propertyName)
            throws ConfigGenException {
        // May be null. A null value does not stop the version lookup, but it ends in the failure
        // path further down.
        T propValue = ConfigEvaluatorHelpers.getParamSpecValue(context, paramSpec);
        LOG.debug("Evaluating config. Name of the property: {}", propertyName);

        // An explicitly configured version takes priority, so the heartbeat lookup below runs only
        // when this is null.
        String version = ConfigEvaluatorHelpers.getParamSpecValue(context, YarnParams.YARN_HADOOP_MAPREDUCE_VERSION);
        LOG.debug("Read version value of component {} from paramspec: {}",
                MAPREDUCE_COMPONENT_NAME, version);

        DbRole resourceManager = null;
        if (version == null) {
            // If the paramspec value is not found,
            // fetch it from the RM's component info embedded in the heartbeat.
            resourceManager = getResourceManagerRole(context.getService(),
                    context.getSdp());
            if (resourceManager == null) {
                throw new ConfigGenException(String.format(
                        "Unable to generate property value for config %s " +
                                "under context %s. Reason: Unable to find healthy resource manager.",
                        paramSpec, context));
            }

            // Can still be null if the heartbeat has no status, no component list, or no matching
            // component with a version.
            version = getVersion(resourceManager);
            LOG.debug("Got version of {}: {}", getComponentHostMessage(resourceManager.getHost()), version);
        }

        if (propValue != null && version != null) {
            String value = paramSpec.toConfigFileString(propValue);

            // Example: "/lib/{version}/mr.tar.gz" with version "5.4.0-cdh5.4.0-1006" becomes
            // "/lib/5.4.0-cdh5.4.0-1006/mr.tar.gz". Every occurrence of the placeholder is
            // replaced.
            value = value.replace("{version}", version);

            ImmutableList<EvaluatedConfig> ret =
                    ImmutableList.of(EvaluatedConfig.builder(propertyName, value)
                            .finalConfig(paramSpec.isFinalConfig())
                            .build());
            return ret;
        }

        // Builds one reason from every missing input, so a failure that lacks both the value and
        // the version reports both.
        String reason = "";
        if (propValue == null) {
            reason += "The property value is null. ";
        }
        if (version == null) {
            // A null version here means the parameter lookup was null, so the heartbeat branch ran
            // and resourceManager was set.
            LOG.error("Cannot detect version of {}", getComponentHostMessage(resourceManager.getHost()));
            reason += "Cannot detect hadoop mapreduce version.";
        }

        // Only releases where the parameter is required turn a missing input into an error; for
        // other releases evaluation goes on to the empty result.
        if(paramSpec.isRequired(context.getRelease())){
            throw new ConfigGenException(String.format(
                    "Unable to generate property value for config %s " +
                            "under context %s. Reason: %s", paramSpec, context, reason));
        }

        LOG.warn("Returning empty list from evaluateConfig, would have expected a valid version string.");
        // An empty list gives no value for this property instead of a value with the placeholder
        // left unreplaced.
        return ImmutableList.of();
    }

    /**
     * Walks the service's RESOURCEMANAGER roles in the order returned by Util.getSortedRoles and
     * returns the first one whose role and host are both commissioned and whose host health is
     * GOOD. It never returns null: when no role qualifies, it logs through the throttled logger
     * and throws a RuntimeException.
     */
    public static DbRole getResourceManagerRole(DbService service,
                                               ServiceDataProvider sdp) {
        HostHandler hostHandler = sdp.getServiceHandlerRegistry().getHostHandler();

        Set<DbRole> roles = service.getRolesWithType(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
        List<DbRole> sortedRoles = Util.getSortedRoles(roles);

        DbRole resourceManagerToReturn = null;
        for (DbRole role : sortedRoles) {
            // A role is skipped if either it or its host is decommissioned, even when the host is
            // healthy.
            if (!role.isCommissioned() || !role.getHost().isCommissioned()) {
                continue;
            }

            Enums.ScmHealth health = hostHandler.health(role.getHost());
            // Returns on the first match, so with several healthy ResourceManagers the sort order
            // decides which heartbeat supplies the version.
            if (Enums.ScmHealth.GOOD == health) {
                resourceManagerToReturn = role;
                break;
            }
        }

        if (resourceManagerToReturn == null) {
            String err = "Unable to find commissioned " +
                    "ResourceManager in good health";
            THROTTLED_LOG.error(err);
            throw new RuntimeException(err);
        } else {
            return resourceManagerToReturn;
        }
    }

    /**
     * Reads the mapreduce component version from the heartbeat of the host running the given role.
     * The result may be null, as extractVersionFromHeartBeat allows.
     */
    public static String getVersion(DbRole resourceManagerRole) {
        LOG.debug("Trying to get version of {}",
                getComponentHostMessage(resourceManagerRole.getHost()));
        DbHost host = resourceManagerRole.getHost();
        DbHostHeartbeat heartbeat = host.getHeartbeat();

        return extractVersionFromHeartBeat(
                host, heartbeat, MAPREDUCE_COMPONENT_NAME);
    }

    /**
     * Returns null when the heartbeat has no HostStatus, when the component list is null, or when
     * no entry with the given name has a non-null version. Otherwise it returns the first such
     * version with every '+' turned into '-'.
     */
    public static String extractVersionFromHeartBeat(
            DbHost host, DbHostHeartbeat heartbeat, String componentName) {
        HostStatus hostStatus = heartbeat.getHostStatus();

        LOG.debug("Extracting version info for {}", getComponentHostMessage(host));

        if (hostStatus != null) {
            List<ComponentInfo> componentInfos = hostStatus.getComponentInfo();
            if (componentInfos == null) {
                LOG.warn("Expected a non-null component info list in HostStatus!");
                return null;
            }

            LOG.debug("Found componentInfos: {}",
                    (Object) componentInfos.stream().map(ComponentInfo::getName).collect(Collectors.toList()));

            for (ComponentInfo componentInfo : componentInfos) {
                // A matching entry with a null version is only logged, and the loop keeps looking
                // in case a later entry with the same name has a version.
                if (componentInfo.getName().equals(componentName)) {
                    String version = componentInfo.getComponentVersion();
                    if (version != null) {
                        LOG.debug("Found raw version value '{}' {}", version, getForComponentMessage());
                        // e.g. 5.4.0+cdh5.4.0+1006 to 5.4.0-cdh5.4.0-1006
                        return version.replace('+', '-');
                    } else {
                        LOG.warn("Expected a non-null component version value {}", getForComponentMessage());
                    }
                }
            }

            // Reached only after the loop finds no usable version; the method then falls through
            // to return null.
            LOG.warn("Expected a valid component info in HostStatus {}", getForComponentMessage());
        }

        return null;
    }

    /**
     * Accepts a null host so log messages can still be built without the host part.
     */
    private static String getComponentHostMessage(final DbHost host) {
        if (host != null) {
            return String.format("component %s from heartbeat of host that runs YARN ResourceManager: %s.", MAPREDUCE_COMPONENT_NAME, host);
        } else {
            return String.format("component %s from heartbeat of host that runs YARN ResourceManager.", MAPREDUCE_COMPONENT_NAME);
        }
    }

    private static String getForComponentMessage() {
        return String.format("for component %s", MAPREDUCE_COMPONENT_NAME);
    }

    @Override
    public String toString() {
        return "MapReduceApplicationFrameworkPathClassPathEvaluator{" +
                "paramSpec=" + paramSpec +
                '}';
    }
}
