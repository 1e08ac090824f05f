/*
 * Runs a Hive 3 replication query on the source peer cluster as a remote command step, and records
 * its outcome in the shared work context. The constructor passes the superclass the source
 * reference's peer name, a null URL, the arguments and a result-file key. getExportTask supplies a
 * HiveRemoteExportTask, whose executeRemoteCommand converts the Hive3ReplicationCmdArgs into API
 * arguments and submits them to the peer through an API client. When the step ends, onFinish
 * writes the outcome keys into the context bag and then delegates to the superclass.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.api.ApiClient;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHive3ReplicationArguments;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.RemoteCmdWork;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote command for Hive to run remote query
 */
public class HiveRemoteCmdWork extends RemoteCmdWork{

  private static final Logger LOG =
      LoggerFactory.getLogger(HiveRemoteCmdWork.class);

  /**
   * Message key that describes this step; getDescription returns it, and it takes no message
   * arguments.
   */
  public static final I18nKey HIVE_REMOTE_CMD = new I18nKey() {
    @Override
    public String getKey() {
      return "message.command.service.hive.replication.remoteCmd.name";
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  };

  static final String HS2_QUERY_FILE_KEY = "HiveRemoteCmdResultFile";
  /**
   * Bag key under which onFinish stores "success" on success, or the output type's name otherwise.
   */
  static String REMOTE_CMD_RESULT = "remote-cmd-result";

  /**
   * Passes null where the export work classes pass a peer URL path, because the call goes through
   * executeRemoteCommand's API client.
   */
  public HiveRemoteCmdWork(Hive3ReplicationCmdArgs cmdArgs) {
    super(cmdArgs.getSourceRef().peerName, null, cmdArgs,
        HS2_QUERY_FILE_KEY);
  }

  public HiveRemoteCmdWork() {

  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(HIVE_REMOTE_CMD);
  }

  /**
   * Forwards every parameter unchanged, so only the remote call itself differs from the base
   * export task.
   */
  @Override
  protected ExportTask getExportTask(String peerUrl, String peerUser, String peerPassword, String urlToInvoke,
                                     String successMsg, CmdArgs args, String resultPath, Long remoteCmdId, boolean httpsEnabled) {
    return new HiveRemoteExportTask(peerUrl, peerUser, peerPassword, urlToInvoke, successMsg, args,
        resultPath, remoteCmdId, httpsEnabled);
  }

  /**
   * Task to invoke remote cmd on source side
   */
  public static class HiveRemoteExportTask extends ExportTask {

    protected HiveRemoteExportTask(String peerUrl, String peerUser, String peerPassword, String urlToInvoke,
                                   String successMsg, CmdArgs args, String resultPath, Long remoteCmdId, boolean httpsEnabled) {
      super(peerUrl, peerUser, peerPassword, urlToInvoke, successMsg, args, resultPath, remoteCmdId, httpsEnabled);
    }

    /**
     * Use the data in cmd args to create an ApiHive3ReplicationArguments object
     */
    private ApiHive3ReplicationArguments getApiHive3ReplicationArgs(
        Hive3ReplicationCmdArgs cmdArgs) {

      ApiHive3ReplicationArguments replArgs =
          new ApiHive3ReplicationArguments();

      // The status is mapped by constant name, so valueOf throws IllegalArgumentException when
      // PolicyStatus has no constant with the same name.
      replArgs.setStatus(ApiHive3ReplicationArguments.PolicyStatus.valueOf(cmdArgs.getStatus().toString()));
      replArgs.setScheduleClause(cmdArgs.getScheduleClause());
      replArgs.setPolicyName(cmdArgs.getPolicyName());
      replArgs.setSourceDbName(cmdArgs.getSourceDbName());
      replArgs.setTargetDbName(cmdArgs.getTargetDbName());
      replArgs.setRunAs(cmdArgs.getRunAs());
      replArgs.setPolicyOptions(cmdArgs.getPolicyOptions());

      replArgs.setHiveOp(cmdArgs.getHiveOp().toString());
      replArgs.setAtlasReplication(cmdArgs.getAtlasReplication());
      replArgs.setRangerReplication(cmdArgs.getRangerReplication());
      replArgs.setDistcpOnTarget(cmdArgs.getDistcpOnTarget());
      replArgs.setNumMaps(cmdArgs.getNumMaps());
      replArgs.setBandwidthPerMap(cmdArgs.getBandwidthPerMap());
      // hiveUpdateOp is optional: when it is null the API field stays unset instead of receiving a
      // string.
      if (cmdArgs.getHiveUpdateOp() != null) {
        replArgs.setHiveUpdateOp(cmdArgs.getHiveUpdateOp().toString());
      }
      replArgs.setExcludeSource(cmdArgs.getExcludeSource());
      replArgs.setExcludeTarget(cmdArgs.getExcludeTarget());

      return replArgs;
    }

    @Override
    protected ApiCommand executeRemoteCommand(CmdArgs args,
        String urlToInvoke, String peerUrl, String peerUser,
        String peerPassword) throws IOException, JsonParseException,
        JsonMappingException {

      // The type check runs before the cast, so a wrong argument class fails with
      // IllegalStateException and this message.
      Preconditions
          .checkState(args instanceof Hive3ReplicationCmdArgs,
              "Expected args to be an instance of Hive3ReplicationCmdArgs");

      Hive3ReplicationCmdArgs cmdArgs =
          (Hive3ReplicationCmdArgs) args;

      // A new client is built for each call from the peer credentials and the application's
      // SslHelper bean, and the finally block closes it on both success and failure.
      ApiClient client =
          new ApiClient(peerUrl,peerUser,peerPassword,
          AppContext.getBeanByClass(SslHelper.class));

      // Submit the remote command for execution.
      try {
        // Targets the replications resource of the cluster and service named in the source
        // reference, and returns the ApiCommand that the peer reports.
        return client.getRootV42().getClustersResource()
            .getServicesResource(cmdArgs.getSourceRef().clusterName)
            .getReplicationsResource(cmdArgs.getSourceRef().serviceName)
            .runHiveReplicationQuery(getApiHive3ReplicationArgs(cmdArgs));
      } catch (RuntimeException e) {
        // Throwables.propagate rethrows a RuntimeException unchanged, so callers see the original
        // exception and the null below is not returned on this path.
        LOG.error(e.getMessage(), e);
        Throwables.propagate(e);
      } finally {
        client.close();
      }
      return null;
    }
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    if (output.getType() == WorkOutputType.SUCCESS) {
      ctx.putIntoBag(HiveRemoteCmdWork.REMOTE_CMD_RESULT, "success");
      Hive3ReplicationCmdArgs cmdArgs =
          (Hive3ReplicationCmdArgs) args;
      // Only a successful run with excludeTarget true records REMOTE_CMD_PASSED. For example,
      // SUCCESS with excludeTarget false writes only "success", while any other output type writes
      // its name under both keys.
      if( cmdArgs.getExcludeTarget()) {
        ctx.putIntoBag(Hive3ReplicationCmdWork.REMOTE_PASSED_LOCAL_FAILED, Hive3ReplicationCmdWork.REMOTE_CMD_PASSED);
      }
    } else {
      ctx.putIntoBag(HiveRemoteCmdWork.REMOTE_CMD_RESULT, output.getType().name());
      // On any non-success outcome the same key is still written with the outcome name, so later
      // work reads this key on both paths.
      ctx.putIntoBag(Hive3ReplicationCmdWork.REMOTE_PASSED_LOCAL_FAILED, output.getType().name());
    }
    // The superclass finish runs only after both bag entries are in place.
    super.onFinish(output,ctx);
  }

}
