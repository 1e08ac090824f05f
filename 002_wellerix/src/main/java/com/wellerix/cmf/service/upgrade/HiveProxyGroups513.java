package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.sentry.SentryParams;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes care of upgrading the hive proxy user groups configuration to support HMS and HS2 proxying end users
 */
@RegisteredVersion("5.13.0")
public class HiveProxyGroups513 extends AbstractUpgradeHandler {
    private static final Logger LOG = LoggerFactory.getLogger(HiveProxyGroups513.class);
    private final ServiceDataProvider sdp;

    public HiveProxyGroups513(ServiceDataProvider sdp) {
        super("HIVE");
        this.sdp = sdp;
    }

    /**
     * Check if Sentry is a dependency of the Hive service. Only then is any further work necessary.
     * We should try and find the proxy groups param in the Hive service first.
     * If that's not set, obtain the value from HDFS.
     * Note the special case where the groups param is set to '*', in which case nothing is added.
     */
    @Override
    public void convertConfigs(CmfEntityManager em, DbService hiveSvc) {
        try {
            // Without a Sentry dependency nothing is changed, so Hive and HDFS proxy groups are
            // left exactly as they were.
            DbService sentry = HiveParams.SENTRY.extract(hiveSvc);
            if (sentry == null) {
                return;
            }

            String sentryGroup = SentryParams.SENTRY_PROCESS_GROUP_NAME.extract(sentry);
            // A Hive-level value, even an empty list, wins; HDFS is consulted only when Hive has
            // no value at all.
            List<String> groups = HiveParams.HIVE_PROXY_GROUPS.extract(hiveSvc);
            if (groups != null) {
                updateGroupInHive(em, hiveSvc, groups, sentryGroup);
            } else {
                // no proxy groups config in hive, need to check & update in HDFS
                ServiceHandlerRegistry shr =  sdp.getServiceHandlerRegistry();
                // Returns null when the HDFS handler has no such param; the HDFS lookup happens
                // only in that case.
                groups = getDfsHiveGroupsParam(shr, hiveSvc);
                if (groups != null) {
                    updateGroupInDfs(shr, em, hiveSvc, groups, sentryGroup);
                }
            }
        } catch (ParamParseException e) {
            // Both failures are rethrown unchecked so the upgrade step stops instead of silently
            // skipping the group.
            LOG.warn("Could not parse Hive Proxy Groups from dependent HDFS service", e);
            throw new RuntimeException(e);
        } catch (ConfigGenException e) {
            LOG.warn("Could not determine Hive Proxy Groups from dependent HDFS service", e);
            throw new RuntimeException(e);
        }
    }

    private void updateGroupInHive(CmfEntityManager em, DbService hiveSvc, List<String> groups, String sentryGroup) {
        // The list is changed in place and written back only when the Sentry group was actually
        // appended, so reruns don't rewrite the config.
        if (addGroupIfNotExists(groups, sentryGroup)) {
            sdp.getOperationsManager().setConfig(em, HiveParams.HIVE_PROXY_GROUPS, groups, hiveSvc, null, null, null, null);
        }
    }

    private void updateGroupInDfs(ServiceHandlerRegistry shr, CmfEntityManager em, DbService hiveSvc, List<String> groups,
                                  String sentryGroup) {
        // Set the Sentry group config in HDFS
        if (addGroupIfNotExists(groups, sentryGroup)) {
            // The HDFS dependency is resolved again here; when it is missing the appended group is
            // never persisted.
            DbService dfsSvc = getDfsService(shr, hiveSvc);
            if(dfsSvc != null) {
                sdp.getOperationsManager().setConfig(em, CoreSettingsParams.HIVE_PROXY_GROUPS, groups, dfsSvc, null, null, null, null);
            }
        }
    }

    /**
     * Takes care of considering the special "*" value, which already matches every group
     * @return true if group was added in the list
     */
    private boolean addGroupIfNotExists(List<String> groups, String targetGroup) {
        // Null entries are skipped rather than compared, so a list holding nulls still gets the
        // group appended.
        for (String group: groups) {
            if (group == null ) {
                continue;
            }
            // "*" already admits every group, so adding a named group next to it would change
            // nothing.
            if ("*".equals(group) || group.equals(targetGroup)) {
                return false;
            }
        }

        // Mutates the caller's list; the list must be modifiable or this throws.
        groups.add(targetGroup);
        return true;
    }

    /**
     * Get the list of hive groups that can impersonate other users in the HDFS service config param
     */
    private List<String> getDfsHiveGroupsParam(ServiceHandlerRegistry shr, DbService hiveSvc)
            throws ParamParseException, DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
        DbService dfsSvc = getDfsService(shr, hiveSvc);
        // The cast assumes the HDFS param under this template name is a string-list spec; a
        // missing param yields null rather than an error.
        StringListParamSpec ps = (StringListParamSpec) shr.get(dfsSvc).getConfigSpec().getParam(CoreSettingsParams.HIVE_PROXY_GROUPS.getTemplateName());
        if(ps==null) {
            return null;
        }
        // Reads the stored HDFS service configs directly, interpreted for that service's own
        // version.
        List<String> groups = ps.extractFromStringMap(dfsSvc.getServiceConfigsMap(), dfsSvc.getServiceVersion());
        return groups;
    }

    private DbService getDfsService(ServiceHandlerRegistry shr, DbService hiveSvc) {
        DfsConnector dfsConnector = ConfigEvaluatorHelpers.getDependencyConnector(shr, hiveSvc, DfsConnector.TYPE);
        // Null when Hive has no HDFS dependency connector.
        return dfsConnector==null ? null : dfsConnector.getService();
    }

}
