/*
 * Builds the same HBase replication settings in two shapes for tests: an API schedule model and
 * command arguments, as a JSON string or as a parsed object. Fluent setters overwrite field
 * defaults and return this builder, so calls can be chained before a terminal to* method.
 * toApiArgs copies the fields onto new model objects. toCmdArgsJsonStr fills placeholders in a
 * JSON template resource, and toCmdArgs parses that string. Because both shapes read the same
 * fields, a test can build an API input and its expected command form from one chain.
 */
package com.wellerix.api.dao.impl.replication;

import com.wellerix.api.model.ApiHBaseReplicationArguments;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.model.HBasePeerState;
import com.wellerix.api.model.HBaseTableArgs;
import com.wellerix.cmf.service.hbase.HBaseReplicationCmdArgs;
import com.wellerix.enterprise.JsonUtil2;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;

/**
 * Test util class, builds the different types of arguments from one centralized place.
 */
public class HBaseReplicationArgsBuilder {

  private String sourcePeerName = "peer_name";

  private String sourceClusterName = "cluster_name";

  private String sourceServiceName = "service_name";

  // Represents the hbasePeerId element in the JSON test input
  private String hbasePeerId = "schedule_name_123e4567_e89b_12d3_a456_556642440000";

  private String hbaseClusterKey = "zk1.vegas.example.com:2181:/hbase";

  private String serviceDisplayName = "hbase";

  // Represents the serviceType element in the JSON test input
  private String serviceType = "HBASE";

  private HBasePeerState peerState = HBasePeerState.ENABLED;

  private String displayName = "display_name";

  /**
   * Default of two tables, both with the flag set to true; Arrays.asList gives a fixed-size list,
   * so callers must replace it rather than add to it.
   */
  private List<HBaseTableArgs> tables = Arrays.asList(
      new HBaseTableArgs("table1", true),
      new HBaseTableArgs("table2", true));

  // Represents the tableNamesToDisable element in the JSON test input
  private List<String> tableNamesToDisable = Collections.emptyList();

  // Represents the replicationProperties element in the JSON test input
  private Map<String, String> replicationProperties = new HashMap<String, String>() {{ put("Bandwidth", "100Mbps"); }};

  // Represents the replicationOperations element in the JSON test input
  private List<HBaseReplicationCmdArgs.HBaseReplicationOperation> replicationOperations = Collections.emptyList();

  /**
   * Private, so instances come only from builder() or the static new* shortcuts.
   */
  private HBaseReplicationArgsBuilder() {
  }

  public static HBaseReplicationArgsBuilder builder() {
    return new HBaseReplicationArgsBuilder();
  }

  public HBaseReplicationArgsBuilder sourcePeerName(String sourcePeerName) {
    this.sourcePeerName = sourcePeerName;
    return this;
  }

  public HBaseReplicationArgsBuilder sourceClusterName(String sourceClusterName) {
    this.sourceClusterName = sourceClusterName;
    return this;
  }

  public HBaseReplicationArgsBuilder sourceServiceName(String sourceServiceName) {
    this.sourceServiceName = sourceServiceName;
    return this;
  }
  public HBaseReplicationArgsBuilder hbasePeerId(String hbasePeerId) {
    this.hbasePeerId = hbasePeerId;
    return this;
  }

  public HBaseReplicationArgsBuilder hbaseClusterKey(String hbaseClusterKey) {
    this.hbaseClusterKey = hbaseClusterKey;
    return this;
  }

  public HBaseReplicationArgsBuilder serviceDisplayName(String serviceDisplayName) {
    this.serviceDisplayName = serviceDisplayName;
    return this;
  }

  public HBaseReplicationArgsBuilder serviceType(String serviceType) {
    this.serviceType = serviceType;
    return this;
  }

  public HBaseReplicationArgsBuilder peerState(HBasePeerState peerState) {
    this.peerState = peerState;
    return this;
  }

  public HBaseReplicationArgsBuilder displayName(String displayName) {
    this.displayName = displayName;
    return this;
  }

  /**
   * Wraps the varargs array with Arrays.asList, so the list is backed by that array and cannot
   * grow.
   */
  public HBaseReplicationArgsBuilder tables(HBaseTableArgs... tables) {
    return tables(Arrays.asList(tables));
  }

  /**
   * Stores the caller's list reference as is, so later changes to that list show up in any output
   * built afterwards.
   */
  public HBaseReplicationArgsBuilder tables(List<HBaseTableArgs> tables) {
    this.tables = tables;
    return this;
  }

  public HBaseReplicationArgsBuilder tableNamesToDisable(String... tableNamesToDisable) {
    return tableNamesToDisable(Arrays.asList(tableNamesToDisable));
  }

  public HBaseReplicationArgsBuilder tableNamesToDisable(List<String> tableNamesToDisable) {
    this.tableNamesToDisable = tableNamesToDisable;
    return this;
  }

  public HBaseReplicationArgsBuilder replicationProperties(Map<String, String> replicationProperties) {
    this.replicationProperties = replicationProperties;
    return this;
  }

  public HBaseReplicationArgsBuilder replicationOperations(HBaseReplicationCmdArgs.HBaseReplicationOperation... replicationOperations) {
    return replicationOperations(Arrays.asList(replicationOperations));
  }

  public HBaseReplicationArgsBuilder replicationOperations(List<HBaseReplicationCmdArgs.HBaseReplicationOperation> replicationOperations) {
    this.replicationOperations = replicationOperations;
    return this;
  }

  /**
   * The three static shortcuts build from all defaults; tests then override single values on the
   * result, e.g. setHbaseArguments(null).
   */
  public static ApiReplicationSchedule newApiArgs() {
    return HBaseReplicationArgsBuilder.builder().toApiArgs();
  }

  public static HBaseReplicationCmdArgs newCmdArgs() {
    return HBaseReplicationArgsBuilder.builder().toCmdArgs();
  }

  public static String newCmdArgsJsonStr() {
    return HBaseReplicationArgsBuilder.builder().toCmdArgsJsonStr();
  }

  /**
   * Each call creates a new schedule, arguments and service ref, but the tables list and
   * properties map are shared by reference with this builder. A null peerState is passed through
   * unchanged, which lets tests model an update that leaves the state unset.
   */
  public ApiReplicationSchedule toApiArgs() {
    final ApiReplicationSchedule apiSchedule = new ApiReplicationSchedule();
    apiSchedule.setDisplayName(displayName);

    final ApiHBaseReplicationArguments apiHBaseArgs = new ApiHBaseReplicationArguments();
    apiSchedule.setHbaseArguments(apiHBaseArgs);

    final ApiServiceRef serviceRef = new ApiServiceRef();
    serviceRef.setPeerName(sourcePeerName);
    serviceRef.setClusterName(sourceClusterName);
    serviceRef.setServiceName(sourceServiceName);
    serviceRef.setServiceDisplayName(serviceDisplayName);
    serviceRef.setServiceType(serviceType);

    apiHBaseArgs.setSourceHBaseService(serviceRef);
    apiHBaseArgs.setHbaseClusterKey(hbaseClusterKey);
    apiHBaseArgs.setPeerState(peerState);
    apiHBaseArgs.setTables(tables);
    apiHBaseArgs.setReplicationProperties(replicationProperties);
    return apiSchedule;
  }

  /**
   * Parses the filled template, so a new object is read from the file on every call and carries
   * exactly the builder's values.
   */
  public HBaseReplicationCmdArgs toCmdArgs() {
    final String cmdArgsJsonStr = toCmdArgsJsonStr();
    return HBaseReplicationCmdArgs.fromJson(cmdArgsJsonStr);
  }

  /**
   * Placeholders sit in two forms. Plain string markers are replaced inside existing JSON quotes,
   * so those fields must be non-null; String.replace throws NullPointerException on a null
   * replacement. For hbasePeerId and peerState the quoted marker is swapped whole via safeStr, so
   * null becomes JSON null. Lists and maps replace their quoted marker with serialized JSON, e.g.
   * an empty list becomes [].
   */
  public String toCmdArgsJsonStr() {
    try {
      // The resource name has no leading slash, so it is resolved relative to this class's package
      // directory.
      String path = getClass().getResource("hbase_replication_cmd_args.json").getPath();
      File file = new File(path);
      return FileUtils.readFileToString(file)
          .replace("#sourcePeerName#", sourcePeerName)
          .replace("#sourceClusterName#", sourceClusterName)
          .replace("#sourceServiceName#", sourceServiceName)
          .replace("\"#hbasePeerId#\"", safeStr(hbasePeerId))
          .replace("#hbaseClusterKey#", hbaseClusterKey)
          .replace("#serviceDisplayName#", serviceDisplayName)
          .replace("#serviceType#", serviceType)
          .replace("\"#peerState#\"", safeStr(peerState != null ? peerState.name() : null))
          .replace("\"#tables#\"", JsonUtil2.valueAsString(tables))
          .replace("\"#tableNamesToDisable#\"", JsonUtil2.valueAsString(tableNamesToDisable))
          .replace("\"#replicationProperties#\"", JsonUtil2.valueAsString(replicationProperties))
          .replace("\"#replicationOperations#\"", JsonUtil2.valueAsString(replicationOperations));
    } catch (IOException ex) {
      // Assert.fail throws AssertionError, so the following return is never reached and only
      // satisfies the method's return type.
      Assert.fail(ex.getMessage());
      return null;
    }
  }

  /**
   * Quotes a non-null value and otherwise returns the bare JSON literal null, e.g. ENABLED becomes
   * "ENABLED" with quotes, while null yields null without quotes.
   */
  private CharSequence safeStr(String str) {
    return str != null ? "\"" + str + "\"" : "null";
  }
}
