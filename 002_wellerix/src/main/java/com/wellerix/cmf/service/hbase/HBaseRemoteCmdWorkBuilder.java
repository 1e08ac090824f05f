/*
 * Accumulates HBase shell commands for one replication peer into a single script in which every
 * command ends with ";". Each public step formats one command, or one command per table, from
 * values on the HBaseReplicationCmdArgs. It escapes the quoted values and appends through
 * appendToHBasePayload. Each step returns the builder, so calls chain in the order the commands
 * must run remotely. build captures the payload string as it is at that moment, so later appends
 * do not change work that has already been built.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.api.model.HBasePeerState;
import com.wellerix.api.model.HBaseTableArgs;
import com.wellerix.cmf.command.flow.CmdWork;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class HBaseRemoteCmdWorkBuilder {
  public static final String COMMAND_DELIMITER = ";";
  public static final String COMMAND_DELIMITER_WITH_NEW_LINE = COMMAND_DELIMITER + System.lineSeparator();

  private HBaseReplicationCmdArgs cmdArgs;
  private String hbasePayload;

  public HBaseRemoteCmdWorkBuilder(HBaseReplicationCmdArgs cmdArgs) {
    this.cmdArgs = cmdArgs;
    this.hbasePayload = "";
  }

  public HBaseRemoteCmdWorkBuilder addPeer() {
    return addPeer(getPeerState());
  }

  public HBaseRemoteCmdWorkBuilder addPeer(HBasePeerState peerState) {
    // The enum name is upper-cased for the STATE option.
    String peerStateStr = peerState.name().toUpperCase();
    // Example: peer id p1, cluster key zk1:2181:/hbase, state ENABLED and tables t1 and t2 give
    // add_peer 'p1', CLUSTER_KEY => "zk1:2181:/hbase", STATE => "ENABLED", TABLE_CFS => { "t1" =>
    // [], "t2" => [] }. A null id or key formats as the text null.
    String addPeerCmd = String.format("add_peer '%s', CLUSTER_KEY => \"%s\", STATE => \"%s\", TABLE_CFS => %s",
        escapeSingleQuoted(getHBasePeerId()), escapeDoubleQuoted(getHbaseClusterKey()), peerStateStr, getTableCFsList());

    return appendToHBasePayload(addPeerCmd);
  }

  public HBaseRemoteCmdWorkBuilder enablePeer() {
    String enablePeerCmd = String.format("enable_peer '%s'", escapeSingleQuoted(getHBasePeerId()));

    return appendToHBasePayload(enablePeerCmd);
  }

  public HBaseRemoteCmdWorkBuilder disablePeer() {
    String disablePeerCmd = String.format("disable_peer '%s'", escapeSingleQuoted(getHBasePeerId()));

    return appendToHBasePayload(disablePeerCmd);
  }

  public HBaseRemoteCmdWorkBuilder setPeerTableCFs() {
    String setPeerTableCFsCmd = String.format("set_peer_tableCFs '%s', %s", escapeSingleQuoted(getHBasePeerId()), getTableCFsList());

    return appendToHBasePayload(setPeerTableCFsCmd);
  }

  public HBaseRemoteCmdWorkBuilder disableTableReplication(Collection<String> tableNamesToDisable) {
    // Several tables give several commands joined by ";" plus a newline; the final ";" comes from
    // appendToHBasePayload. An empty collection gives an empty string, which is then skipped.
    String disableTableReplicationCmds = joinTableNames("disable_table_replication '%s'", tableNamesToDisable, COMMAND_DELIMITER_WITH_NEW_LINE);

    return appendToHBasePayload(disableTableReplicationCmds);
  }

  public HBaseRemoteCmdWorkBuilder enableTableReplication(Collection<HBaseTableArgs> tablesToEnable) {
    String enableTableReplicationCmds = joinTables("enable_table_replication '%s'", tablesToEnable, COMMAND_DELIMITER_WITH_NEW_LINE);

    return appendToHBasePayload(enableTableReplicationCmds);
  }

  public HBaseRemoteCmdWorkBuilder removePeer() {
    String removePeerCmd = String.format("remove_peer '%s'", escapeSingleQuoted(getHBasePeerId()));

    return appendToHBasePayload(removePeerCmd);
  }

  public CmdWork build() {
    return new HBaseRemoteCmdWork(this.cmdArgs, this.hbasePayload);
  }

  private String getTableCFsList() {
    // Each table maps to an empty column-family list. With no tables the result is "{  }".
    String tableCFs = HBaseTableArgs.collectTableNames(cmdArgs.getTables()).stream()
      .map(tableName -> String.format("\"%s\" => []", escapeDoubleQuoted(tableName)))
      .collect(Collectors.joining(", "));
    return "{ " + tableCFs + " }";
  }

  private static String escapeSingleQuoted(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are escaped first, so the backslashes added before quotes are not doubled again.
    // Example: a'b becomes a\'b.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  private static String escapeDoubleQuoted(String value) {
    if (value == null) {
      return null;
    }
    // The HBase shell is JRuby, where # inside double quotes can begin string interpolation.
    // Escaping # keeps it literal.
    return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("#", "\\#");
  }

  private String joinTables(String tableFormatStr, Collection<HBaseTableArgs> tables, String delimiter) {
    List<String> tableNames = HBaseTableArgs.collectTableNames(tables);

    return joinTableNames(tableFormatStr, tableNames, delimiter);
  }

  private String joinTableNames(String tableFormatStr, Collection<String> tableNames, String delimiter) {
    return tableNames.stream()
      .map(tableName -> String.format(tableFormatStr, escapeSingleQuoted(tableName)))
      .collect(Collectors.joining(delimiter));
  }

  private HBaseRemoteCmdWorkBuilder appendToHBasePayload(String cmdStr) {
    // Blank command strings are dropped, so an empty table list adds no stray ";".
    if(StringUtils.isNotBlank(cmdStr)) {
      // A line separator goes only between commands. Example: enablePeer then disablePeer for p1
      // gives enable_peer 'p1'; then a newline, then disable_peer 'p1';.
      if(!hbasePayload.isEmpty()) {
        hbasePayload += System.lineSeparator();
      }

      hbasePayload += cmdStr + COMMAND_DELIMITER;
    }

    return this;
  }

  public HBaseReplicationCmdArgs getCmdArgs() {
    return cmdArgs;
  }

  private HBasePeerState getPeerState() {
    return this.cmdArgs.getPeerState();
  }

  private String getHbaseClusterKey() {
    return this.cmdArgs.getHbaseClusterKey();
  }

  private String getHBasePeerId() {
    return this.cmdArgs.getHbasePeerId();
  }
}
