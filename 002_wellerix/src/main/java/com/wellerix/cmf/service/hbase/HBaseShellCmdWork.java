/*
 * Builds role process works that run a single HBase shell action with quoted string arguments. The
 * factory methods each pick an action and call createArgsList. That method produces the "shell"
 * prefix, the action, the first quoted argument, and each further argument as its own element
 * starting with a comma. Each factory pairs those arguments with the service's role, a process
 * name suffix and a help message.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Infrastructure to support HBaseShell, and commands which have
 * the same syntax of HBaseShellCmds. Ex:
 * 	<the_cmd> <table_name> <snapshot_name> ;
 */
public class HBaseShellCmdWork extends HBaseCmdWork {

  private static final String ARGS_SHELL_PREFIX = "shell";

  protected HBaseShellCmdWork(
      @JsonProperty("processNameSuffix") String processNameSuffix,
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("args") List<String> args,
      @JsonProperty("description") MessageWithArgs description) {
    super(processNameSuffix, roleId, args, description);
  }

  /**
   * Backslashes are doubled before quotes are escaped, so the backslash added in front of a quote
   * is not doubled again. For example, a\b becomes 'a\\b' and it's becomes 'it\'s'.
   */
  private static String getQuotedName(String name) {
    String escaped = StringUtils.replace(StringUtils.replace(name, "\\", "\\\\"), "'", "\\'");
    return "'" + escaped + "'";
  }

  /**
   * For example, ("snapshot", "t1", "s1") gives ["shell", "snapshot", "'t1'", ", 's1'"]. An empty
   * action or no action arguments throws IllegalArgumentException.
   */
  protected static List<String> createArgsList(String shellAction, String... actionArgs) {
    Preconditions.checkArgument(StringUtils.isNotEmpty(shellAction));
    Preconditions.checkArgument(ArrayUtils.isNotEmpty(actionArgs));

    ImmutableList.Builder<String> args = ImmutableList.builder();
    args.add(ARGS_SHELL_PREFIX,
        shellAction, getQuotedName(actionArgs[0]));

    // The first argument has no comma. Each later argument is a separate list element that starts
    // with ", ".
    for (int i = 1; i < actionArgs.length; i++) {
      args.add(", " + getQuotedName(actionArgs[i]));
    }

    return args.build();
  }

  public static HBaseShellCmdWork createSnapshot(DbService hbase, String tableName, String snapshotName) {
    List<String> args =  createArgsList("snapshot", tableName, snapshotName);

    MessageWithArgs description = MessageWithArgs.of(
        "message.command.service.hbase.createSnapshot.help");
    return new HBaseShellCmdWork("create_snapshot",  getRole(hbase), args, description);
  }

  public static HBaseShellCmdWork deleteSnapshot(DbService hbase, String snapshotName) {
    List<String> args = createArgsList("delete_snapshot", snapshotName);
    MessageWithArgs description = MessageWithArgs.of(
        "message.command.service.hbase.deleteSnapshot.help");
    return new HBaseShellCmdWork("delete_snapshot",  getRole(hbase), args, description);
  }

  public static HBaseShellCmdWork restoreSnapshot(DbService hbase, String snapshotName) {
    List<String> args =  createArgsList("restore_snapshot", snapshotName);

    MessageWithArgs description = MessageWithArgs.of(
        "message.command.service.hbase.restoreSnapshot.help");
    return new HBaseShellCmdWork("restore_snapshot",  getRole(hbase), args, description);
  }

  public static HBaseShellCmdWork cloneSnapshot(DbService hbase, String snapshotName, String tableName) {
    // clone_snapshot takes the snapshot name first and the table name second, the reverse of
    // createSnapshot.
    List<String> args =  createArgsList("clone_snapshot", snapshotName, tableName);

    MessageWithArgs description = MessageWithArgs.of(
        "message.command.service.hbase.cloneSnapshot.help");
    return new HBaseShellCmdWork("clone_snapshot",  getRole(hbase), args, description);
  }
}
