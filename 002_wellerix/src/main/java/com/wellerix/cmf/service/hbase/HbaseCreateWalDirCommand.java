/*
 * Builds work that creates the configured HBase WAL directory with "755" permissions, delegating
 * the construction to the create-directory base class. constructWork reads the path from
 * configuration and routes a parse failure through ConfigEvaluatorHelpers. When no path is set, it
 * returns a successful no-op. Availability adds a second gate after the base class check: the WAL
 * directory parameter must evaluate to at least one value through HBaseDirEvaluator against the
 * handler's config spec. A failed evaluation leaves the command unavailable rather than raising an
 * error.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.PassThruCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.HBaseDirEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HbaseCreateWalDirCommand extends AbstractCreateDirCommand {

  public static final Logger LOG = LoggerFactory.getLogger(HbaseServiceHandler.class);
  public static final String MSG_KEY_INFIX = "service.hbase.hbaseCreateWalDir";
  public static final String COMMAND_NAME = "CreateWalDir";

  /**
   * Keys follow the same pattern as the other create-dir commands, e.g. UNAVAILABLE gives
   * "message.command.service.hbase.hbaseCreateWalDir.unavailable". All constants take zero
   * arguments.
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    HELP,
    NAME,
    NOOP,
    UNAVAILABLE;

    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    I18nKeys() {
      this(0);
    }

    @Override
    public String getKey() {
      return String.format("message.command.%s.%s",
          MSG_KEY_INFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return this.argc;
    }
  }

  public HbaseCreateWalDirCommand(HbaseServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HBASE_CREATE_WAL_DIR;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.NAME);
  }

  /**
   * The value may be blank when no WAL directory is configured, and constructWork treats that case
   * as nothing to do.
   */
  @Override
  public String getDirectoryName(DbService service) throws ParamParseException {
    return HbaseParams.HDFS_WAL_DIR.extractFromStringMap(
        service.getServiceConfigsMap(), service.getServiceVersion());
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return "HBase WAL directory";
  }

  @Override
  public String getPerms(DbService service) {
    return "755";
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HBASE_CREATE_WAL_DIR;
  }

  @Override
  public CmdWork constructWork(DbService target, SvcCmdArgs args) throws CmdNoopException {
    String dir = null;

    // The service display name and the parameter display name are passed to
    // translateParseException. If that call returns without throwing, dir stays null and the blank
    // check below turns the failure into a no-op.
    try {
      dir = getDirectoryName(target);
    } catch (ParamParseException ppe) {
      ConfigEvaluatorHelpers.translateParseException(ppe,
          target.getDisplayName(), HbaseParams.HDFS_WAL_DIR.getDisplayName());
    }

    // The no-op uses the NOOP key as output but a first-run step key as its message, not the NOOP
    // enum message.
    if (StringUtils.isBlank(dir)) {
      // No WAL directory configured, skip
      return PassThruCmdWork.of(
          WorkOutputs.success(I18nKeys.NOOP.getKey()),
          MessageWithArgs.of("message.first_run.step.create_wal_dir"));
    }

    // Call super.constructWork to construct the shell command for the WAL dir.
    return super.constructWork(target, args);
  }

  /**
   * The base class check runs first and its message takes precedence. Returning null signals that
   * the command is available.
   */
  @Override
  public MessageWithArgs checkAvailabilityImpl(DbService service) {
    MessageWithArgs msg = super.checkAvailabilityImpl(service);
    if (msg != null) {
      return msg;
    }

    if(!hasEvaluatedConfig(service)) {
      return MessageWithArgs.of(I18nKeys.UNAVAILABLE);
    }

    return null; // No error, command is available.
  }

  /**
   * Assumes the registry returns an HbaseServiceHandler for this service, so the cast fails for
   * any other handler type. The config spec's map view of the service configs is evaluated for
   * HDFS_WAL_DIR with the handler's data provider, and null is passed for the two role-related
   * arguments. Both ConfigGenException and ProcessSupplierException are logged and reported as
   * false, so availability never throws from here.
   */
  public boolean hasEvaluatedConfig(DbService service) {
    HbaseServiceHandler hdlr = (HbaseServiceHandler) sdp.getServiceHandlerRegistry().get(service);

    // Copying into a fresh HashMap gives the evaluator a Map<String, Object> of its own, separate
    // from the map the spec returns.
    Map<String, Object> configs = Maps.newHashMap();
    configs.putAll(hdlr.getConfigSpec().toMap(service.getServiceConfigsMap()));

    HBaseDirEvaluator walDirEvaluator = new HBaseDirEvaluator(HbaseParams.HDFS_WAL_DIR, "WAL Directory");
    try {
      List<EvaluatedConfig> evaluatedConfigs = walDirEvaluator.evaluateConfig(hdlr.getServiceDataProvider(),
          service, null, null, configs, HbaseParams.HDFS_WAL_DIR.getTemplateName());

      // An empty result means the WAL directory could not be resolved, which makes the command
      // unavailable.
      if (evaluatedConfigs.isEmpty()) {
        return false;
      } else {
        return true;
      }
    } catch (ConfigGenException e) {
      LOG.error("Error getting Hbase WALDIR", e);
      return false;
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      LOG.error("Error getting Hbase WALDIR", e);
      return false;
    }
  }
}
