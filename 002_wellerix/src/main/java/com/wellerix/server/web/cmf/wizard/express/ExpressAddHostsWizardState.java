/*
 * Holds the add-hosts wizard's progress as public fields mapped to JSON, and checks a saved state
 * against the database before it is resumed. isValid looks up the cluster named in the state and
 * corrects the progress flags to match what exists.
 */
package com.wellerix.server.web.cmf.wizard.express;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The state for the Express Add Hosts wizard.
 */
public class ExpressAddHostsWizardState {

    @JsonProperty
    public boolean hasNewHosts;

    @JsonProperty
    public String hostInstallUrl;

    @JsonProperty
    public boolean installedHosts;

    @JsonProperty
    public boolean inspectedHosts;

    @JsonProperty
    public boolean createdCluster;

    @JsonProperty
    public boolean installedParcels;

    @JsonProperty
    public List<Map<String, String>> parcels;

    @JsonProperty
    public Map<String, Object> cluster;

    @JsonProperty
    public List<String> hosts;

    @JsonProperty
    public String installMethod;

    @JsonProperty
    public String cdhVersion;

    @JsonProperty
    public String baseClusterName;

    /**
     * Changes this object as it checks: it sets createdCluster, and when no cluster is found it
     * empties the cluster map and clears installedParcels and inspectedHosts.
     */
    public boolean isValid(CmfEntityManager cmfEM) {
        boolean result = true;

        DbCluster cluster = getDbClusterFromResumeState(cmfEM);

        Collection<DbHost> hosts;
        if (cluster != null) {
            String clusterName = cluster.getName();
            // A cluster without a name makes the state invalid
            if (clusterName == null || StringUtils.isEmpty(clusterName)) {
                return false;
            } else {
                createdCluster = true;

                hosts = cluster.getHosts();
            }
        } else {
            createdCluster = false;

            // With no cluster, the hosts to compare are looked up by the names saved in
            // this.hosts.
            hosts = cmfEM.findHostsByHostNames(this.hosts);

            if (this.cluster != null) {
                this.cluster.clear();
            }

            installedParcels = false;

            inspectedHosts = false;
        }

        // For example, 3 saved host names with only 2 found hosts makes the state invalid once new
        // hosts were installed.
        if (hasNewHosts && installedHosts && this.hosts != null && hosts.size() != this.hosts.size()) {
            result = false;
        }

        // New hosts whose install has not finished need a saved install URL.
        if (hasNewHosts && !installedHosts && hostInstallUrl == null) {
            result = false;
        }

        return result;
    }

    private DbCluster getDbClusterFromResumeState(CmfEntityManager cmfEM) {
        if (cluster != null) {
            Object clusterIdObj = cluster.get("id");
            // The id must be a Number, because a JSON number can come back as Integer or Long; any
            // other type, such as a string, yields null.
            if (clusterIdObj instanceof Number) {
                Number clusterId = (Number) clusterIdObj;
                return cmfEM.findCluster(clusterId.intValue());
            }
        }
        return null;
    }
}
