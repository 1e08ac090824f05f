/*
 * Builds the command work that runs the remote snapshot tool's delete action on a snapshot stored
 * under an S3 path for an HBase service. The public constructor works out the role with getRole
 * and the argument list with getArgs, then passes both to the Jackson-annotated constructor.
 * getAdditionalConfigMap adds a core-site.xml section built from the service's remote filesystem
 * settings, which it reads through the context's entity manager.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Command work that deletes a snapshot located in a remote filesystem.
 */
public class HBaseDeleteRemoteSnapshotCmdWork extends HBaseCmdWork {

  /**
   * I18n keys.
   */
  public static enum I18nKeys implements I18nKey {

    /**
     * Takes no message arguments, and its key is the same text that the public constructor passes
     * as the description.
     */
    DELETE_HELP("message.command.service.hbase.deleteRemoteSnapshot.help", 0);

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

  public HBaseDeleteRemoteSnapshotCmdWork(
      DbService hbase,
      String snapshotToDelete,
      Date creationTime,
      String storageLocation) {
    this("delete-remote-snapshot", getRole(hbase),
        getArgs(hbase, snapshotToDelete, creationTime, storageLocation),
        MessageWithArgs.of("message.command.service.hbase.deleteRemoteSnapshot.help"));
  }

  /**
   * Produces the tool command line. With snapshot s1 and a creation time of 1000 ms since the
   * epoch it yields remoteSnapshotTool delete -snapshots s1 -remote-dir <S3 path> -creation-time
   * 1000.
   */
  private static List<String> getArgs(DbService hbase,
      String snapshotToDelete, Date creationTime, String storageLocation) {
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    // ImmutableList.Builder rejects null elements, so a null snapshot name or S3 path makes this
    // call throw a NullPointerException.
    builder.add(new String[] { "remoteSnapshotTool", "delete",
        "-snapshots", snapshotToDelete, "-remote-dir",
        HBaseUtils.getS3Path(hbase, storageLocation) });
    // Without a creation time the flag and its value are left out completely rather than passed
    // empty.
    if (creationTime != null) {
      builder.add(new String[] {
          "-creation-time", Long.toString(creationTime.getTime())});
    }
    return builder.build();
  }

  protected HBaseDeleteRemoteSnapshotCmdWork(
      @JsonProperty("processNameSuffix") String processNameSuffix,
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("args") List<String> args,
      @JsonProperty("description") MessageWithArgs description) {
    super(processNameSuffix, roleId, args, description);
  }

  @Override
  protected Map<String, Map<String, String>> getAdditionalConfigMap(
      CmdWorkCtx ctx, DbRole role) {
    return ImmutableMap.<String, Map<String, String>>of("core-site.xml",
        HBaseUtils.getRemoteFsConfig(ctx.getCmfEM(), role.getService()));
  }
}
