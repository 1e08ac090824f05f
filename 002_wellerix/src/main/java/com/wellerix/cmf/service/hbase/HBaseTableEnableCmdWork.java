/*
 * Builds HBase shell work items that enable a table, disable it, or ask whether it is enabled.
 * Each factory builds the shell arguments, a process name suffix and a help message, and passes
 * them to a private constructor. After the shell process ends, onFinish reads the process's status
 * code and, for an enabled or disabled result, stores "true" or "false" in the work context bag
 * under IS_TABLE_ENABLED_KEY, where later work can read it.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.CMStatusCode;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;

public class HBaseTableEnableCmdWork extends HBaseShellCmdWork {
  /**
   * The Bag key under which the works created by {@link
   * #enable(HbaseServiceHandler, DbService, String) enable}, {@link
   * #disable(HbaseServiceHandler, DbService, String) disable} and {@link
   * #isEnabled(HbaseServiceHandler, DbService, String) isEnabled} store
   * whether the table is enabled, as {@code "true"} or {@code "false"}.
   */
  @VisibleForTesting
  static final String IS_TABLE_ENABLED_KEY = "IS_TABLE_ENABLED";

  /**
   * Help message keys for the three factories. A count of zero means each message takes no
   * arguments.
   */
  public enum I18nKeys implements I18nKey {
    ENABLE_HELP("message.command.service.hbase.enableTable.help", 0),
    DISABLE_HELP("message.command.service.hbase.disableTable.help", 0),
    IS_ENABLED_HELP("message.command.service.hbase.isTableEnabled.help", 0)
    ;

    private String key;
    private int argc;

    I18nKeys(String key, int argc) {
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
   * Private, so the factories below are the only callers in this code. The JsonProperty names let
   * Jackson rebuild the work from its stored form.
   */
  private HBaseTableEnableCmdWork(
      @JsonProperty("processNameSuffix") String processNameSuffix,
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("args") List<String> args,
      @JsonProperty("description") MessageWithArgs description) {
    super(processNameSuffix, roleId, args, description);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Superclass handling runs first. The bag is written only when a process id exists.
    super.onFinish(output, ctx);
    if (procId == null) {
      // No process was created.
      return;
    }
    // The process is looked up again by id. A process without a status makes checkNotNull throw a
    // NullPointerException.
    DbProcess proc = ctx.getCmfEM().findProcess(procId);
    ProcessStatus ps = proc.getProcessStatus();
    Preconditions.checkNotNull(ps);

    CMStatusCode statusCode = CommandHelpers.getCMStatusCodeFromString(
        ps.getCmStatusCode());

    // STATUS_NONE leaves the bag untouched. Any code other than the three listed throws
    // IllegalArgumentException, so onFinish fails.
    switch(statusCode) {
      // Ignorable cases
      case STATUS_NONE:
        break;

      case HBASE_TABLE_ENABLED:
      case HBASE_TABLE_DISABLED:
        // The same key is written for both outcomes. For example, HBASE_TABLE_DISABLED stores
        // "false".
        ctx.putIntoBag(IS_TABLE_ENABLED_KEY,
            Boolean.toString(statusCode == CMStatusCode.HBASE_TABLE_ENABLED));
        break;

      // shouldn't happen cases
      default:
        throw new IllegalArgumentException("Invalid process status code: " +
            statusCode.toString());
    }
  }

  /**
   * For example, table "t1" gives createArgsList("enable", "t1") and process suffix
   * "enable_table". The handler parameter is not read.
   */
  public static HBaseShellCmdWork enable(HbaseServiceHandler sh,
      DbService hbase, String tableName) {
    List<String> args = HBaseShellCmdWork.createArgsList(
        "enable", tableName);
    MessageWithArgs description = MessageWithArgs.of(I18nKeys.ENABLE_HELP);
    return new HBaseTableEnableCmdWork("enable_table",
        getRole(hbase), args, description);
  }

  public static HBaseShellCmdWork disable(HbaseServiceHandler sh,
      DbService hbase, String tableName) {
    List<String> args = HBaseShellCmdWork.createArgsList(
        "disable", tableName);
    MessageWithArgs description = MessageWithArgs.of(I18nKeys.DISABLE_HELP);
    return new HBaseTableEnableCmdWork("disable_table",
        getRole(hbase), args, description);
  }

  /**
   * Produces no table change of its own. The answer reaches callers only through the bag value set
   * in onFinish.
   */
  public static HBaseShellCmdWork isEnabled(HbaseServiceHandler sh,
      DbService hbase, String tableName) {
    List<String> args = HBaseShellCmdWork.createArgsList(
        "is_enabled", tableName);
    MessageWithArgs description = MessageWithArgs.of(I18nKeys.IS_ENABLED_HELP);
    return new HBaseTableEnableCmdWork("is_table_enabled",
        getRole(hbase), args, description);
  }
}
