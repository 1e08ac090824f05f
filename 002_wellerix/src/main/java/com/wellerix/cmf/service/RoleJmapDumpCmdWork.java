/*
 * Builds the heap dump diagnostic work for one role. Its arguments come from the role's heap dump
 * directory and current process id, and it names the gzip file offered to the user for download.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;

public class RoleJmapDumpCmdWork extends AbstractSimpleRoleDiagnosticCmdWork {

  /**
   * Package-private so RoleJmapDumpCommand.getName returns this same string.
   */
  static final String NAME = "jmap_dump";

  protected RoleJmapDumpCmdWork(
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("serviceType") String serviceType,
      @JsonProperty("roleName") String roleName) {
    super(roleId, serviceType, roleName);
  }

  @Override
  protected String getName() {
    return NAME;
  }

  @Override
  protected String getFilenameForUserDownload(DbCommand command) {
    Preconditions.checkNotNull(command);
    DbRole role = command.getRole();
    Preconditions.checkNotNull(role);

    // For host h1 and role r1 the download is named h1-r1-jmap_dump.hprof.gz.
    return String.format(
        "%s-%s-%s.hprof.gz",
        role.getHost().getName(),
        role.getName(),
        getName());
  }

  @Override
  protected String getContentTypeForUserDownload() {
    return "application/x-gzip";
  }

  @Override
  protected ImmutableList<String> getArguments(CmdWorkCtx ctx, DbRole role) {
    Preconditions.checkNotNull(ctx);
    Preconditions.checkNotNull(role);

    ServiceHandlerRegistry shr = ctx.getServiceDataProvider().getServiceHandlerRegistry();
    // The cast requires the registry to return an AbstractDaemonRoleHandler for this role; any
    // other handler type throws ClassCastException.
    AbstractDaemonRoleHandler roleHandler = (AbstractDaemonRoleHandler) shr.getRoleHandler(role);
    String heapDumpDir = roleHandler.getHeapDumpDir(role);
    // Without a dump directory no target path can be built, so the work fails at once.
    if (heapDumpDir == null) {
      throw new RuntimeException("Could not determine role heap dump directory.");
    }
    int pid = getRolePid(role);
    // For service s1, role r1 and pid 1234 this gives s1_r1_1234.hprof inside the dump directory.
    String heapDumpFile = String.format(
        "%s_%s_%d.hprof",
        role.getService().getName(), role.getName(), pid);
    String heapDumpPath = new File(heapDumpDir, heapDumpFile).getPath();
    // Positional arguments in this order: pid, full dump path, and output file name.
    return ImmutableList.of(Integer.toString(pid), heapDumpPath, "output.gz");
  }

  @Override
  protected String getAgentDownloadUrlSuffix() {
    return "diagnostics_linked_data";
  }
}
