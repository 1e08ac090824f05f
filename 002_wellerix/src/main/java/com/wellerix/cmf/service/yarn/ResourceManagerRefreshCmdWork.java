/*
 * Describes a ResourceManager refresh that runs the yarn/yarn.sh script to reload nodes and, if
 * requested, queues, shipping the topology files with it. It is built through of and stores only
 * the role id and the refreshQueues flag, under the property names Jackson uses to rebuild it.
 * getArguments builds the script's positional arguments from the service's HA setting and the
 * role's graceful decommission timeout.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.AbstractRefreshCmdWork;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

public class ResourceManagerRefreshCmdWork
  extends AbstractRefreshCmdWork<ResourceManagerRoleHandler> {

  @VisibleForTesting
  final static String PROC_NAME = "yarn-RESOURCEMANAGER-refresh";

  // Placeholder for arguments the script expects but that have no value.
  private static final String UNUSED = "unused";

  private final boolean refreshQueues;

  /**
   * Private, so code builds it through of, which checks the role first; Jackson uses the annotated
   * names to restore both fields.
   */
  private ResourceManagerRefreshCmdWork(@JsonProperty("roleId") Long roleId,
      @JsonProperty("refreshQueues") boolean refreshQueues) {
    super(roleId);
    this.refreshQueues = refreshQueues;
  }

  @VisibleForTesting
  public boolean isRefreshQueues() {
    return refreshQueues;
  }

  @Override
  protected String getProgram() {
    return "yarn/yarn.sh";
  }

  @Override
  protected List<String> getArguments(ResourceManagerRoleHandler rh,
      DbRole role) {
    boolean isHa = rh.getServiceHandler().isResourceManagerHA(role.getService());

    Long timeout = null;
    // The timeout is read only when the parameter supports the service's version, and a parse
    // failure leaves it null.
    if (YarnParams.YARN_NM_GRACEFUL_DECOM_TIMEOUT.supportsVersion(
        rh.getServiceHandler().getVersion())) {
      try {
        timeout = YarnParams.YARN_NM_GRACEFUL_DECOM_TIMEOUT.extract(role);
      } catch (ParamParseException e) {
        // Leave the timeout unset.
      }
    }
    // Positional script arguments; e.g. no HA, a timeout of 0 and no queue refresh give
    // RefreshQueuesAndNodes, false, unused, unused and an empty string. ImmutableList rejects null
    // elements, so getIdForHa must not return null for an HA role.
    return ImmutableList.of("RefreshQueuesAndNodes",
        Boolean.valueOf(isHa).toString(),
        isHa ? rh.getIdForHa(role) : UNUSED,
        (timeout == null || timeout == 0)
            ? UNUSED
            : timeout.toString(),
        refreshQueues ? "refreshQueues" : ""
        );
  }

  @Override
  protected List<SpecialFileInfo> getSpecialFileInfo(
      ScmParamTrackerStore scmParamTrackerStore, DbRole role,
      ResourceManagerRoleHandler rh, Map<String, Object> confData) {

    DbService service = role.getService();

    // Refresh requires that the file be up to date on all of the potential hosts.
    return HadoopCommonHelpers.getTopologySpecialFileInfos(scmParamTrackerStore,
        service, rh.getServiceHandler(), confData);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(
        "message.command.service.yarn.resourceManagerRefresh.help");
  }

  @Override
  public String getProcessName() {
    return PROC_NAME;
  }

  /**
   * Fails fast unless the role is non-null and already has an id (NullPointerException otherwise),
   * and unless it is a RESOURCEMANAGER role (IllegalArgumentException otherwise).
   */
  public static ResourceManagerRefreshCmdWork of(DbRole rm,
      boolean refreshQueues) {
    Preconditions.checkNotNull(rm);
    Preconditions.checkNotNull(rm.getId());
    Preconditions.checkArgument(YarnServiceHandler.RoleNames.RESOURCEMANAGER.
      name().equals(rm.getRoleType()));

    return new ResourceManagerRefreshCmdWork(rm.getId(), refreshQueues);
  }

}
