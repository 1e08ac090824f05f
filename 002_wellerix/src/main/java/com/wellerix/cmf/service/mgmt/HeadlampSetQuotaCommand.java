/*
 * Internal role command that sets HDFS namespace and disk-space quotas on a path by calling the
 * Headlamp Thrift client. Arguments are positional: HDFS name, path, namespace quota, disk-space
 * quota, and an optional nameservice. One request object is filled and sent to at most two client
 * calls. A quota equal to Long.MAX_VALUE is skipped, so a caller can change just one of the two
 * quotas.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractExecutorRoleCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.headlamp.api.HeadlampOperationException;
import com.wellerix.headlamp.api.HeadlampService;
import com.wellerix.headlamp.api.SetQuotaRequest;
import com.wellerix.server.web.common.I18n;

import java.util.List;

import org.apache.thrift.TException;

/**
 * Command for setting storage quotas using headlamp.
 *
 */
public class HeadlampSetQuotaCommand<A extends CmdArgs> extends
    AbstractExecutorRoleCommand<A> {

  public static final String COMMAND_NAME = "setQuota";

  /**
   * Built once in the constructor from the provider's entity manager factory and handler registry;
   * each execution asks it for a Headlamp client.
   */
  private final MgmtServiceLocator mgmtServiceLocator;


  protected HeadlampSetQuotaCommand(HeadlampRoleHandler roleHandler,
      ServiceDataProvider sdp) {
    super(sdp);
    mgmtServiceLocator = new MgmtServiceLocator(sdp.getEntityManagerFactory(),
        sdp.getServiceHandlerRegistry());
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.role.setQuota.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.role.setQuota.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_SET_QUOTA;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // 60 seconds is the base value passed to the heartbeat-adjusted timeout.
    return getHBAdjustedTimeout(60);
  }

  @Override
  protected void executeAsyncImpl(DbRole role, CmdArgs arg)
      throws TException, HeadlampOperationException {
    List<String> arguments = arg.getArgs();
    // Only 4 or 5 arguments are accepted; any other count fails the command with a localized
    // message before any client is fetched.
    if (arguments.size() != 4 && arguments.size() != 5) {
      String msg = I18n.t("message.command.badNumberOfArgs", COMMAND_NAME);
      throw new RuntimeException(msg);
    }

    HeadlampService.Iface client = mgmtServiceLocator.getHeadlampClient();

    String hdfsName = arguments.get(0);
    String path = arguments.get(1);
    // Long.valueOf throws NumberFormatException on non-numeric text, so a bad quota aborts the
    // command before any quota is sent.
    Long nsQuota = Long.valueOf(arguments.get(2));
    Long dsQuota = Long.valueOf(arguments.get(3));
    // Left null when only four arguments are given, and sent to the server that way.
    String nameservice = null;
    if (arguments.size() == 5) {
      nameservice = arguments.get(4);
    }

    SetQuotaRequest request = new SetQuotaRequest();
    request.setHdfsName(hdfsName);
    request.setNameservice(nameservice);
    request.setPath(path);

    // The boxed Long is unboxed against the primitive constant, so the comparison is by value. For
    // example, with arguments "hdfs1", "/a", "1000", "9223372036854775807", only the namespace
    // quota of 1000 is sent.
    if (nsQuota != Long.MAX_VALUE) {
      request.setValue(nsQuota);
      client.setNamespaceQuota2(request);
    }
    if (dsQuota != Long.MAX_VALUE) {
      // The same request is reused, so its value is overwritten after the namespace call; the
      // namespace call must therefore be issued before this overwrite.
      request.setValue(dsQuota);
      client.setDiskspaceQuota2(request);
    }
  }
}
