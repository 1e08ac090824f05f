/*
 * Manages the HBase replication auxiliary-info setting on an HBase service through one internal
 * command, plus a work that runs the same operation on a remote peer. constructWork reads the
 * first argument as the operation and returns a one-step sequence. "check" gives a step that
 * succeeds only while the setting has no value. "init" stores JSON with the user name, peer
 * definition name and a credential provider built from the service's defaultFS and a directory.
 * "clear" writes null. RemoteHBaseReplicationSetupAdmin sends the operation to the peer's API and
 * can record "true" or "false" in the context bag under a caller-chosen key.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.api.ApiClient;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RemoteCmdWork;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.DefaultFsEvaluator;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This command is to support HBase BDR replication setup. This is part of HBase BDR replication set up process.
 */
public class HBaseReplicationSetupAdminCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  /**
   * Shared by the outer command and the nested remote task, which logs runtime failures of the
   * peer call here.
   */
  private static Logger Log = LoggerFactory.getLogger(HBaseReplicationSetupAdminCommand.class);

  public static final String COMMAND_NAME = "HBaseReplicationSetupAdminCommand";

  /**
   * Returned by getMsgKeyInfix; MSG_PREFIX below is the base that every I18nKeys key is built on.
   */
  private final static String MSG_INFIX = "service.hbase.replication.setup.admin";
  private final static String MSG_PREFIX = "message.command.service.hbase.replication.setup.admin";

  /**
   * Each key is MSG_PREFIX + "." + suffix, so CHECK_FAILURE becomes
   * "message.command.service.hbase.replication.setup.admin.check.failure"; numArgs is how many
   * arguments the message takes, and only REMOTE_DESCRIPTION takes one (the operation).
   */
  enum I18nKeys implements I18nKey {
    COMMENT("comment", 0),
    CHECK_FAILURE("check.failure", 0),
    CHECK_SUCCESS("check.success", 0),
    CHECK_DESCRIPTION("check.description", 0), REMOTE_DESCRIPTION("remote.description", 1);

    private I18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return MSG_PREFIX + "." + suffix;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }

    private final String suffix;
    private final int numArgs;
  }

  /**
   * Local check step: it fails when the HBase service already holds a value for the given config
   * template and succeeds otherwise.
   */
  static class CheckConfigCmdWork extends AbstractCmdWork {
    private Long serviceId;
    private String paramSpecTemplateName;

    private CheckConfigCmdWork() {
    }

    /**
     * The Jackson-annotated parameters let the two fields be filled from their serialized names.
     */
    private CheckConfigCmdWork(@JsonProperty("serviceId") Long serviceId,
        @JsonProperty("paramSpecTemplateName") String paramSpecTemplateName) {
      this.serviceId = serviceId;
      this.paramSpecTemplateName = paramSpecTemplateName;
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      CmfEntityManager cmfEM = ctx.getCmfEM();
      DbService service = cmfEM.findService(serviceId);
      DbConfig config = service.getServiceConfig(paramSpecTemplateName);
      // A missing config row and a row whose value is null both count as clear; any non-null
      // value, even an empty string, makes the check fail.
      if (config != null && config.getValue() != null) {
        return WorkOutputs.failure(ctx.getCommandId(), I18nKeys.CHECK_FAILURE.getKey());
      }
      return WorkOutputs.success(I18nKeys.CHECK_SUCCESS.getKey());
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.CHECK_DESCRIPTION.getKey());
    }

    /**
     * Nothing is recorded on finish; the outcome travels only in the WorkOutput returned by
     * doWork.
     */
    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {

    }

    static CheckConfigCmdWork of(Long serviceId, String paramSpecTemplateName) {
      return new CheckConfigCmdWork(serviceId, paramSpecTemplateName);
    }
  }

  /**
   * Runs the replication setup admin operation on the peer's HBase service, storing the result of that operation
   * into a bag under the given bagKey.
   */
  public static class RemoteHBaseReplicationSetupAdmin extends RemoteCmdWork {
    private String clusterName;
    private String serviceName;
    private String op;
    private String path;
    private String user;
    private String bagKey; // key into the work's bag where we can be relayed the result of the work
    /**
     * Set only for the init operation, like path and user; for check these stay null and are
     * passed to the peer as null.
     */
    private String cmPeerDefinitionName;

    private RemoteHBaseReplicationSetupAdmin() {
    }

    private RemoteHBaseReplicationSetupAdmin(String peerName, String clusterName, String serviceName, CmdArgs args, String bagKey) {
      super(peerName, null, args);
      this.clusterName = clusterName;
      this.serviceName = serviceName;

      // These checks run after the superclass constructor, because super(...) must come first in
      // Java.
      Preconditions.checkNotNull(peerName, "peerName must be supplied");
      Preconditions.checkNotNull(clusterName, "clusterName must be supplied");
      Preconditions.checkNotNull(serviceName, "serviceName must be supplied");
      // The first argument is always the operation name, so at least one is required.
      Preconditions.checkArgument(args != null && args.getArgs() != null && !args.getArgs().isEmpty(), "CommandArgs should be at least 1");


      // "check" needs nothing beyond the operation; any other first value is treated as init and
      // must come with exactly four arguments, e.g. ("init", a, b, c) gives path=a, user=b,
      // cmPeerDefinitionName=c.
      if (args.getArgs().get(0).equals(HBaseReplicationSetupCommand.CHECK_OP)) {
        this.op = HBaseReplicationSetupCommand.CHECK_OP;
      } else {
        Preconditions
                .checkArgument(args.getArgs().size() == 4, "CommandArgs should be equal to 4");
        this.op = HBaseReplicationSetupCommand.INIT_OP;
        this.path = args.getArgs().get(1);
        this.user = args.getArgs().get(2);
        this.cmPeerDefinitionName = args.getArgs().get(3);
      }
      this.bagKey = bagKey;
    }

    /**
     * Hands back this class's own task so remote execution goes through the executeRemoteCommand
     * override below.
     */
    @Override
    protected ExportTask getExportTask(String peerUrl, String peerUser, String peerPassword, String urlToInvoke,
            String successMsg, CmdArgs args, String resultPath, Long remoteCmdId, boolean httpsEnabled) {
      return new HBaseReplicationSetupAdminTask(peerUrl, peerUser, peerPassword, urlToInvoke,
              successMsg, args, resultPath, remoteCmdId, httpsEnabled);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      // The operation name is the single message argument that REMOTE_DESCRIPTION expects.
      return MessageWithArgs.of(
          HBaseReplicationSetupAdminCommand.I18nKeys.REMOTE_DESCRIPTION.getKey(), op);
    }

    /**
     * Non-static inner class so the remote call can read the enclosing work's cluster, service,
     * operation, user, path and peer definition name.
     */
    private class HBaseReplicationSetupAdminTask extends ExportTask {
      protected HBaseReplicationSetupAdminTask(String peerUrl, String peerUser, String peerPassword,
              String urlToInvoke, String successMsg, CmdArgs args, String resultPath, Long remoteCmdId, boolean httpsEnabled) {
        super(peerUrl, peerUser, peerPassword, urlToInvoke, successMsg, args, resultPath, remoteCmdId, httpsEnabled);
      }

      @Override
      protected ApiCommand executeRemoteCommand(CmdArgs args, String urlToInvoke, String peerUrl, String peerUser, String peerPassword)
          throws IOException, JsonParseException, JsonMappingException {
        SslHelper sslHelper = AppContext.getBeanByClass(SslHelper.class);
        // try-with-resources closes the API client after the call returns or throws.
        try (ApiClient client = new ApiClient(peerUrl, peerUser, peerPassword, sslHelper)) {
          // Goes through the v42 API root to the services of clusterName on the peer and runs the
          // replication setup admin operation on serviceName there.
          return client.getRootV42().getClustersResource().getServicesResource(clusterName).hbaseReplicationSetupAdmin(serviceName, op, user, path, cmPeerDefinitionName);
        } catch (RuntimeException e) {
          Log.error(e.getMessage(), e);
          throw Throwables.propagate(e);
        }
      }
    }


    public static RemoteHBaseReplicationSetupAdmin of(String peerName, String clusterName, String serviceName, CmdArgs args, String bagKey) {
      return new RemoteHBaseReplicationSetupAdmin(peerName, clusterName, serviceName, args, bagKey);
    }

    /**
     * Without a bag key, onFinish writes nothing to the bag.
     */
    public static RemoteHBaseReplicationSetupAdmin of(String peerName, String clusterName, String serviceName, CmdArgs args) {
      return new RemoteHBaseReplicationSetupAdmin(peerName, clusterName, serviceName, args, null);
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      // Base completion handling runs before the bag is updated.
      super.onFinish(output, ctx);

      // Only SUCCESS stores "true"; every other output type stores "false", the string form that
      // HBaseReplicationSetupCommand compares against.
      if (bagKey != null) {
        if (output.getType().equals(WorkOutputType.SUCCESS)) {
          ctx.putIntoBag(bagKey, String.valueOf(Boolean.TRUE));
        } else {
          ctx.putIntoBag(bagKey, String.valueOf(Boolean.FALSE));
        }
      }
    }
  }

  protected HBaseReplicationSetupAdminCommand(HbaseServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HBASE_REPLICATION_SETUP_ADMIN;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_INFIX;
  }

  /**
   * Invoked by name from HBaseReplicationSetupCommand's steps rather than directly.
   */
  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // Returning null here reports no blocking condition, unlike the setup command, which requires
    // a running master.
    return null;
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.BDR;
  }

  @Override
  protected boolean isExclusive() {
    return false;
  }

  /**
   * Each recognised operation adds exactly one step, so the returned sequence always has a single
   * element.
   */
  @Override
  public CmdWork constructWork(DbService target, SvcCmdArgs args) throws CmdNoopException {
    Preconditions.checkArgument(!args.getArgs().isEmpty(), "CmdArgs cannot be empty");
    Preconditions.checkArgument(args.getArgs().size() >= 1, "Must have at least 1 cmd arg.");

    List<CmdStep> steps = Lists.newArrayList();

    String op = args.getArgs().get(0);
    if (HBaseReplicationSetupCommand.CHECK_OP.equals(op)) {
      // The check looks up the setting by the template name of the same parameter that init and
      // clear write.
      steps.add(CmdStep.of(CheckConfigCmdWork.of(target.getId(), HbaseParams.HBASE_REPLICATION_AUXILIARY_INFO.getTemplateName())));
    } else if (HBaseReplicationSetupCommand.INIT_OP.equals(op)) {
      // For init, index 1 is the user name, index 2 the credential directory and index 3 the peer
      // definition name.
      Preconditions.checkArgument(args.getArgs().size() == 4, "Should have 4 cmd args");
      Preconditions.checkNotNull(args.getArgs().get(1), "username cannot be null");
      Preconditions.checkNotNull(args.getArgs().get(2), "provider path cannot be null");
      Preconditions.checkNotNull(args.getArgs().get(3), "peername cannot be null");

      HBaseReplicationAuxiliaryInfo aux = new HBaseReplicationAuxiliaryInfo();
      aux.setUserName(args.getArgs().get(1));
      // The directory is turned into a provider URI that names the HBase service's default
      // filesystem.
      aux.setCredentialProviderPath(formatCredentialProvider(target, args.getArgs().get(2)));
      aux.setCmPeerDefName(args.getArgs().get(3));
      String auxJson = HBaseReplicationAuxiliaryInfo.toJson(aux);
      MessageWithArgs msg = MessageWithArgs.of(I18nKeys.COMMENT);
      steps.add(CmdStep.of(SetConfigCmdWork.forService(target, HbaseParams.HBASE_REPLICATION_AUXILIARY_INFO, auxJson, msg)));
    } else if ("clear".equals(op)) {
      MessageWithArgs msg = MessageWithArgs.of(I18nKeys.COMMENT);
      // Writing null empties the setting, so a later check step passes again.
      steps.add(CmdStep.of(SetConfigCmdWork.forService(target, HbaseParams.HBASE_REPLICATION_AUXILIARY_INFO, null, msg)));
    } else {
      // Any other operation throws IllegalArgumentException carrying the operation name.
      Preconditions.checkArgument(false, "Unrecognized operation" + op );
    }

    return SeqCmdWork.of(steps);
  }

  /**
   * Gets the HDFS connector from the HBase service's dependency chain and evaluates the defaultFS
   * value through it. getOnlyElement throws unless the evaluator returns exactly one entry.
   */
  private String getDefaultFs(DbService hbase) {
    try {
      CmfEntityManager cmf = CmfEntityManager.currentCmfEntityManager();
      ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
      DfsConnector dfs = DependencyUtils.createDependencyConnectorFromChain(hbase, shr, cmf, DfsConnector.TYPE);
      ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, hbase, null);
      List<EvaluatedConfig> cfglist = (new DefaultFsEvaluator(dfs)).evaluateConfig(ctx);
      EvaluatedConfig cfg = Iterables.getOnlyElement(cfglist);
      return cfg.getValue();
    } catch (ConfigGenException e) {
      Log.error("Cannot evaluate defaultFS");
      throw new RuntimeException(e);
    }
  }

  private String formatCredentialProvider(DbService hbase, String dir) {
    String ns = getDefaultFs(hbase).replaceAll("^.*://", "");
    // A relative directory is made absolute: "hbase-replication/credentials.jceks" becomes
    // "/hbase-replication/credentials.jceks".
    if (!dir.startsWith("/")) {
      dir = "/" + dir;
    }
    // With ns "ns1:8020" and dir "/hbase-replication/credentials.jceks" the result is
    // "cdprepjceks:hdfs@ns1:8020/hbase-replication/credentials.jceks".
    return String.format("cdprepjceks:hdfs@%s%s", ns, dir);
  }
}
