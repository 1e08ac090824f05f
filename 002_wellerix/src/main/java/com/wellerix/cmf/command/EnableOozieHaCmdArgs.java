/*
 * Holds the arguments for enabling Oozie high availability: lists of new server host ids and role
 * names, a zkServiceId, and a load balancer's hostname, port and SSL port. Every field, both lists
 * included, starts null, so readers must handle null. The two port setters return this and can be
 * chained, for example setLoadBalancerPort(p).setLoadBalancerSslPort(s), while the other setters
 * return void. equals, hashCode and toStringHelper each cover all six fields.
 */
package com.wellerix.cmf.command;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

public class EnableOozieHaCmdArgs extends SvcCmdArgs {

    /**
     * The setter stores the caller's list itself, so later changes to that list show through the
     * getter and alter equals and hashCode results.
     */
    private List<String> newOozieServerHostIds;
    private List<String> newOozieServerRoleNames;
    private Long zkServiceId;
    private String loadBalancerHostname;
    /**
     * A boxed Long, so an unset port stays null rather than reading as 0.
     */
    private Long loadBalancerPort;
    private Long loadBalancerSslPort;

    public List<String> getNewOozieServerHostIds() {
        return newOozieServerHostIds;
    }
    public void setNewOozieServerHostIds(List<String> newOozieServerHostIds) {
        this.newOozieServerHostIds = newOozieServerHostIds;
    }
    public List<String> getNewOozieServerRoleNames() {
        return newOozieServerRoleNames;
    }
    public void setNewOozieServerRoleNames(List<String> newOozieServerRoleNames) {
        this.newOozieServerRoleNames = newOozieServerRoleNames;
    }
    public Long getZkServiceId() {
        return zkServiceId;
    }
    public void setZkServiceId(Long zkServiceId) {
        this.zkServiceId = zkServiceId;
    }
    public String getLoadBalancerHostname() {
        return loadBalancerHostname;
    }
    public void setLoadBalancerHostname(String loadBalancerHostname) {
        this.loadBalancerHostname = loadBalancerHostname;
    }
    public Long getLoadBalancerPort() {
        return loadBalancerPort;
    }
    /**
     * Returns this so a call can be chained, unlike the void setters above.
     */
    public EnableOozieHaCmdArgs setLoadBalancerPort(Long loadBalancerPort) {
        this.loadBalancerPort = loadBalancerPort;
        return this;
    }
    public Long getLoadBalancerSslPort() {
        return loadBalancerSslPort;
    }
    public EnableOozieHaCmdArgs setLoadBalancerSslPort(Long loadBalancerSslPort) {
        this.loadBalancerSslPort = loadBalancerSslPort;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
                newOozieServerHostIds, newOozieServerRoleNames, zkServiceId,
                loadBalancerHostname, loadBalancerPort, loadBalancerSslPort);
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
        // Starts a new helper rather than extending super.toStringHelper(), so only these six
        // fields print.
        return MoreObjects.toStringHelper(this)
                .add("newOozieServerHostIds", newOozieServerHostIds)
                .add("newOozieServerRoleNames", newOozieServerRoleNames)
                .add("zkServiceId", zkServiceId)
                .add("loadBalancerHostname", loadBalancerHostname)
                .add("loadBalancerPort", loadBalancerPort)
                .add("loadBalancerSslPort", loadBalancerSslPort);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        EnableOozieHaCmdArgs that = (EnableOozieHaCmdArgs) o;
        // The lists compare element by element in order, so the same hosts listed in a different
        // order are not equal.
        return super.equals(that) &&
                Objects.equal(newOozieServerHostIds, that.getNewOozieServerHostIds()) &&
                Objects.equal(newOozieServerRoleNames, that.getNewOozieServerRoleNames()) &&
                Objects.equal(zkServiceId, that.getZkServiceId()) &&
                Objects.equal(loadBalancerHostname, that.getLoadBalancerHostname()) &&
                Objects.equal(loadBalancerPort, that.getLoadBalancerPort()) &&
                Objects.equal(loadBalancerSslPort, that.getLoadBalancerSslPort());
    }
}
