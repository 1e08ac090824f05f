/*
 * Provides the shared plumbing for service-level snapshot commands. Each subclass passes its name,
 * event code and message-key infix to the constructor, and the getters return them unchanged. The
 * command is offered only while the HDFS handler reports a NameNode that is running or busy. It is
 * marked internal, tied to the BDR feature, and not exclusive, so other commands may run alongside
 * it.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

/**
 * Base command to create or delete a snapshot.
 **/
public abstract class AbstractHdfsSnapshotCommand<T extends SvcCmdArgs>
    extends AbstractServiceCmdWorkCommand<T> {

  /**
   * The exception messages to user facing i18n keys.
   */
  @VisibleForTesting
  public static enum I18nKeys implements I18nKey {
    /**
     * Takes exactly one argument, the service display name, which checkAvailabilityImpl fills in
     * when it builds the unavailable message.
     */
    RUNNING_MASTER(
        "message.command.service.hdfs.snapshot.runningNN",
        1);

    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Shared with subclasses so they can reach the HDFS handler that this class also uses for the
   * availability check.
   */
  protected final HdfsServiceHandler sh;
  private final String commandName;
  private final CommandEventCode commandEventCode;
  private final String msgKeyInfix;

  protected AbstractHdfsSnapshotCommand(
      HdfsServiceHandler sh,
      ServiceDataProvider sdp,
      String commandName,
      CommandEventCode commandEventCode,
      String msgKeyInfix) {
    super(sdp);
    this.sh = sh;
    this.commandName = commandName;
    this.commandEventCode = commandEventCode;
    this.msgKeyInfix = msgKeyInfix;
  }

  @Override
  public String getName() {
    return commandName;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return commandEventCode;
  }

  @Override
  protected String getMsgKeyInfix() {
    return msgKeyInfix;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // A null from getRunningOrBusyNN means no usable NameNode, so the command is unavailable with
    // RUNNING_MASTER. Any NameNode found returns null here, which means the command is available.
    return sh.getRunningOrBusyNN(service) == null
        ? MessageWithArgs.of(I18nKeys.RUNNING_MASTER.getKey(),
            service.getDisplayName()) : null;
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.BDR;
  }

  @Override
  protected boolean isExclusive() {
    // Allow other commands to run while a snapshot command is running.
    return false;
  }
}
