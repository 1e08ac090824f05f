/*
 * Runs the HBase replication security tool as a role process, passing a keystore path as an
 * argument and the system user password through the environment. When the environment holds a
 * Kerberos principal, it also prepares Kerberos credentials for the related HDFS NameNode. It then
 * exposes both principals to the process: the HBase one under the usual key and the HDFS one under
 * a separate key.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

public class HBaseRunReplicationSecurityTool extends HBaseCmdWork {

  /**
   * This field is set only by the public constructor. It is not a JSON property, so the JSON
   * constructor leaves it null.
   */
  private String systemUserPassword;

  public enum I18nKeys implements I18nKey {
    SECURITY_TOOL_HELP("message.command.service.hbase.replicationSecurityCommand.help", 0);

    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    public String getKey() {
      return key;
    }

    public int getNumArgs() {
      return argc;
    }
  }

  protected HBaseRunReplicationSecurityTool(@JsonProperty("processNameSuffix") String processNameSuffix, @JsonProperty("roleId") Long roleId, @JsonProperty("args") List<String> args, @JsonProperty("description") MessageWithArgs description) {
    super(processNameSuffix, roleId, args, description);
  }

  /**
   * The process arguments are the tool action name followed by the keystore file path.
   */
  public HBaseRunReplicationSecurityTool(DbService hbase, String password, String keystoreFilePath) {
    this("replication-security-tool",
        getRole(hbase),
        ImmutableList.of(
            "runReplicationSecurityTool",
            keystoreFilePath
        ),
        MessageWithArgs.of(I18nKeys.SECURITY_TOOL_HELP)
    );
    this.systemUserPassword = password;
  }

  @Override
  protected byte[] getAdditionalConfig(CmdWorkCtx ctx, DbRole role, Map<String, String> env) {
    // The password is passed as an environment variable, not as a command-line argument.
    env.put("SYSTEM_USER_PASSWORD", this.systemUserPassword);
    if (env.get("SCM_KERBEROS_PRINCIPAL") != null) {
      // The HBase principal is saved first because configForKerberos for the HDFS NameNode
      // replaces SCM_KERBEROS_PRINCIPAL in env.
      String hbasePrincipal = env.get("SCM_KERBEROS_PRINCIPAL");
      DbService hdfs = ReplicationUtils.findHdfsService(ctx.getCmfEM(), role.getService());
      byte[] keytabBytes = CommandUtils.configForKerberos(
          ctx.getServiceDataProvider(),
          ctx.getCmfEM(),
          hdfs,
          HdfsServiceHandler.RoleNames.NAMENODE.name(),
          env);
      String hdfsPrincipal = env.get("SCM_KERBEROS_PRINCIPAL");
      // The HDFS principal must have been set by the Kerberos setup; otherwise this throws
      // NullPointerException.
      Preconditions.checkNotNull(hdfsPrincipal);
      env.put("SCM_HDFS_KERBEROS_PRINCIPAL", hdfsPrincipal);
      // The HDFS principal is moved to its own key and the original HBase principal is put back,
      // so the process sees both. The returned keytab bytes are the HDFS ones.
      env.put("SCM_KERBEROS_PRINCIPAL", hbasePrincipal);
      return keytabBytes;
    }
    // Without a Kerberos principal, no extra config is returned.
    return null;
  }
}
