/*
 * Adds cloud account, root path, replication option and migration flag to the Hive replication
 * arguments. equals and hashCode combine these with the superclass state. The command line gains a
 * -g SOURCE or TARGET pair, a -j root path only for KEEP_DATA_IN_CLOUD, and the -p data switch
 * only for METADATA_AND_DATA. cloneCloudCmdArgs copies through a JSON round trip.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import org.apache.cxf.common.util.StringUtils;

/**
 * Arguments for Hive Cloud Replicate command.
 */
public class HiveCloudReplicationCmdArgs extends HiveReplicationCmdArgs {

  /**
   * Cloud replication options.
   */
  public enum ReplicationOption {
    METADATA_ONLY,
    METADATA_AND_DATA,
    KEEP_DATA_IN_CLOUD;
  }

  /**
   * Source account name.
   */
  public String sourceAccount;

  public String destinationAccount;

  /**
   * Cloud root path.
   */
  public String cloudRootPath;

  /**
   * Replication options.
   */
  public ReplicationOption replicationOption;

  /**
   * Is cloud migration?
   */
  public Boolean cloudMigration;

  @Override
  public boolean equals(Object obj) {
    // Comparing getClass rather than using instanceof means an instance of any subclass never
    // equals an instance of this class.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    } else {
      HiveCloudReplicationCmdArgs that = (HiveCloudReplicationCmdArgs) obj;
      return super.equals(obj)
          && Objects.equal(sourceAccount, that.sourceAccount)
          && Objects.equal(destinationAccount, that.destinationAccount)
          && Objects.equal(cloudRootPath, that.cloudRootPath)
          && Objects.equal(replicationOption, that.replicationOption)
          && Objects.equal(cloudMigration, that.cloudMigration);
    }
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(),
        sourceAccount,
        destinationAccount,
        cloudRootPath,
        replicationOption,
        cloudMigration);
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    MoreObjects.ToStringHelper stringHelper = super.toStringHelper();
    // Only one account is shown: when sourceAccount is non-empty, destinationAccount is left out
    // even if it is also set.
    if (!StringUtils.isEmpty(sourceAccount)) {
      stringHelper.add("sourceAccount", sourceAccount);
    } else if (!StringUtils.isEmpty(destinationAccount)) {
      stringHelper.add("destinationAccount", destinationAccount);
    }
    stringHelper.add("cloudRootPath", cloudRootPath);
    stringHelper.add("replicationOption", replicationOption);
    stringHelper.add("cloudMigration", cloudMigration);
    return stringHelper;
  }

  /**
   * JsonIgnore keeps this derived flag out of the serialized arguments, so the JSON round trip
   * does not have to restore it.
   */
  @JsonIgnore
  @Override
  public boolean isCloudArgs() {
    return true;
  }

  @Override
  protected void addDataPathSwitch(List<String> ret) {
    // METADATA_ONLY, KEEP_DATA_IN_CLOUD and a null option all add no data switch.
    if (replicationOption == ReplicationOption.METADATA_AND_DATA) {
      ret.add("-p");
    }
  }

  @Override
  List<String> toCommandArguments(
      HiveCmdWork.Type type,
      String targetConfPath,
      String impalaCatSvrUri,
      String impalaCatSvrUser,
      boolean replicateParameters) {
    List<String> args = super.toCommandArguments(type, targetConfPath, impalaCatSvrUri, impalaCatSvrUser, replicateParameters);
    args.add("-g");
    // isAccountSource, applied to these arguments, decides whether the account side is reported as
    // SOURCE or TARGET.
    args.add(HiveReplicationCmdArgs.isAccountSource(this) ? "SOURCE" : "TARGET");
    // The root path follows -j only for KEEP_DATA_IN_CLOUD; for the other options cloudRootPath is
    // not passed on the command line.
    if (replicationOption == ReplicationOption.KEEP_DATA_IN_CLOUD) {
      args.add("-j");
      args.add(cloudRootPath);
    }
    return args;
  }

  public static HiveCloudReplicationCmdArgs cloneCloudCmdArgs(HiveCloudReplicationCmdArgs args) {
    // Serializing to JSON and reading it back yields a separate object that carries only the state
    // the JSON mapping includes.
    return JsonUtil2.valueFromString(HiveCloudReplicationCmdArgs.class, JsonUtil2.valueAsString(args));
  }
}
