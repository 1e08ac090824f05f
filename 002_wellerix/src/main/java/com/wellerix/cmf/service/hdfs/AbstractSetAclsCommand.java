/*
 * Builds the work unit that applies a default ACL to a service's managed DFS directory. The
 * subclass supplies the directory name, and the ACL names the service user. When the DFS connector
 * offers no role for storage operations, a pass-through work is returned instead, which succeeds
 * without touching the file system.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.PassThruCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.SetAclsCmdWork;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;

/**
 * This class contains the common functionality of the setAcls commands.
 */
public abstract class AbstractSetAclsCommand extends AbstractDFSDirectoryCommand {

  protected AbstractSetAclsCommand(
      ServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  protected CmdWork createCmdWork(
      DfsConnector dfs,
      DbService target,
      SvcCmdArgs args) {

    String managedDir = null;
    String acls = null;

    // Both values are read before the connector is checked. A parse failure in either is rethrown
    // unchecked, because createCmdWork declares no checked exception.
    try {
      managedDir = getDirectoryName(target);
      acls = getAcls(target);
    } catch (ParamParseException pe) {
      throw new RuntimeException(pe);
    }

    Preconditions.checkNotNull(dfs);
    DbRole role = dfs.getRoleForStorageOperations();
    if (role != null) {
      return SetAclsCmdWork.of(role, managedDir, acls);
    } else {
      // In the no-role case the success output carries the directory and ACL strings as message
      // arguments, and the second message names the DFS service.
      return PassThruCmdWork.of(
          WorkOutputs.success("message.command.dfs.setAcls.noopReminder",
              managedDir, acls),
          MessageWithArgs.of("message.command.dfs.setAcls.noop",
              dfs.getService().getDisplayName()));
    }
  }

  @Override
  protected String getMsgKeyInfix() {
    return "dfs.setAcls";
  }

  /**
   * Gets the default ACL string granting the service's user full access to
   * the directory.
   */
  protected String getAcls(DbService dbService) {
    // For a service user named hdfs this yields default:user:hdfs:rwx.
    return String.format("default:user:%s:rwx", getUser(dbService));
  }
}
