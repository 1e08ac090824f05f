/*
 * Carries an inspection name and an InspectorInput for the host inspector. Jackson builds it from
 * its two JSON properties, or `of` builds it from DbHost records, which are reduced to id, name
 * and IP triples. updateHost and populateInspectorInput both change that one InspectorInput in
 * place. populateInspectorInput also adds the security realm read from the SCM config of the
 * current entity manager.
 */
package com.wellerix.cmf.command.inspector;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.inspector.InspectorInput;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Command args for the Host Inspector.
 */
public class HostInspectorCmdArgs extends CmdArgs {
  @JsonProperty
  private final String inspection;

  @JsonProperty
  private final InspectorInput inspectorInput;


  @JsonCreator
  public HostInspectorCmdArgs(
          @JsonProperty("inspection") String inspection,
          @JsonProperty("inspectorInput")InspectorInput inspectorInput
          ) {
    this.inspection = inspection;
    this.inspectorInput = inspectorInput;
  }

  /**
   * A null host leaves thisHost unset. allHosts is always assigned, and is empty when targetHosts
   * is null.
   */
  private HostInspectorCmdArgs(DbHost host, List<DbHost> targetHosts, String inspection) {
    this.inspection = inspection;

    inspectorInput = new InspectorInput();

    if (host != null) {
      inspectorInput.thisHost = convertDbHost(host);
    }

    inspectorInput.allHosts = convertDbHostList(targetHosts);
  }

  public InspectorInput getInspectorInput() {
    return inspectorInput;
  }

  public String getInspection() {
    return inspection;
  }

  /**
   * host must be non-null, since convertDbHost calls its getters directly.
   */
  public void updateHost(DbHost host) {
    inspectorInput.thisHost = convertDbHost(host);
  }

  /**
   * Needs a current CmfEntityManager. A null or empty realm leaves any earlier kerberosRealm value
   * in place. The returned object is the same instance this args object holds, so callers that
   * change it change these args too.
   */
  public InspectorInput populateInspectorInput() {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();
    String kerberosRealm = ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM, provider);

    if (!StringUtils.isEmpty(kerberosRealm)) {
      inspectorInput.kerberosRealm = kerberosRealm;
    }

    return inspectorInput;
  }

  /**
   * Keeps the order of hosts. A null list gives an empty, mutable list rather than null.
   */
  private List<InspectorInput.HostIpIdTriple> convertDbHostList(List<DbHost> hosts) {
    List<InspectorInput.HostIpIdTriple> allHosts = Lists.newArrayList();

    if (hosts != null) {
      for (DbHost host : hosts) {
        allHosts.add(convertDbHost(host));
      }
    }

    return allHosts;
  }

  private InspectorInput.HostIpIdTriple convertDbHost(DbHost host) {
    return InspectorInput.HostIpIdTriple.of(
            host.getId(),
            host.getName(),
            host.getIpAddress());
  }


  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
            .add("inspection", inspection)
            .add("inspectorInput", inspectorInput);
  }

  public static HostInspectorCmdArgs of(DbHost host, List<DbHost> targetHosts, String inspection) {
    return new HostInspectorCmdArgs(host, targetHosts, inspection);
  }
}
