/*
 * Builds the command that creates Atlas's tables in HBase. It first finds the HBase service named
 * by the Atlas service's hbase_service parameter, then hands that service to the work factory. The
 * remaining overrides supply the command's name, event code, message infix and purpose, and
 * retries go through the base class's simpleRetry with the caller's dry-run flag.
 */
package com.wellerix.cmf.service.atlas;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;

public class AtlasCreateHBaseTablesCommand extends
    AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  public static final String COMMAND_NAME = "CreateHBaseTablesForAtlas";

  public AtlasCreateHBaseTablesCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CREATE_HBASE_TABLES_FOR_ATLAS;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // Null gives no reason to block the command, so this class puts no limit on availability.
    return null;
  }

  @Override
  public CmdWork constructWork(DbService serviceAtlas, SvcCmdArgs cmdArgs)
      throws CmdNoopException {
    ServiceHandler shAtlas = sdp.getServiceHandlerRegistry().get(serviceAtlas);
    // The parameter spec comes from the Atlas handler's config spec, so extract reads the
    // dependency from the Atlas service's own configuration.
    ServiceParamSpec hbaseServicePS =
        shAtlas.getConfigSpec().getParam(ParamSpecId.of("hbase_service"));

    DbService serviceHBase;
    try {
      serviceHBase = hbaseServicePS.extract(serviceAtlas);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }

    // An unset dependency extracts to null, and this stops the command with a clear message before
    // any work is built.
    Preconditions.checkNotNull(serviceHBase,
        "Unable to find HBase Service dependency for Atlas to create required tables.");

    return AtlasCreateHBaseTablesCommandWork
        .createHBaseTablesForAtlas(serviceHBase);
  }

  public static String MSG_KEY_INFIX = "service.create.hbase.tables.for.atlas";

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.CREATE_HBASE_TABLES_FOR_ATLAS;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }
}
