/*
 * Holds the two host lists for a group install on top of the inherited install arguments: hosts to
 * install and hosts already present. Setters copy the given lists and getters return read-only
 * views, so the lists change only through the setters and the add methods. equals and hashCode
 * combine the inherited values with both lists.
 */
package com.wellerix.cmf.command;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class GlobalHostInstallCommandArgs extends InstallCommandArgs {

  private List<String> hosts = Lists.newArrayList();
  private List<String> existingHosts = Lists.newArrayList();
  
  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return super.toStringHelper()
        .add("hosts", hosts)
        .add("existingHosts", existingHosts);
  }

  @Override
  public boolean equals(Object o) {
    // The inherited comparison runs first, and only if it passes are the two lists compared
    // element by element in order.
    if (!super.equals(o)) {
      return false;
    }
    if (o instanceof GlobalHostInstallCommandArgs) {
      GlobalHostInstallCommandArgs that = (GlobalHostInstallCommandArgs) o;
      return
          Objects.equal(hosts, that.getHosts()) &&
          Objects.equal(existingHosts, that.getExistingHosts());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(
        super.hashCode(),
        hosts, existingHosts);
  }

  public List<String> getHosts() {
    // A live read-only view, so hosts added later through addHost show up in it.
    return Collections.unmodifiableList(hosts);
  }

  public void setHosts(List<String> hosts) {
    this.hosts = Lists.newArrayList(hosts);
  }
  public List<String> getExistingHosts() {
    return Collections.unmodifiableList(existingHosts);
  }

  public void setExistingHosts(List<String> hosts) {
    this.existingHosts = Lists.newArrayList(hosts);
  }

  public void addHost(String hostName) {
    this.hosts.add(hostName);
  }

  public void addExistingHost(String hostName) {
    this.existingHosts.add(hostName);
  }
}
