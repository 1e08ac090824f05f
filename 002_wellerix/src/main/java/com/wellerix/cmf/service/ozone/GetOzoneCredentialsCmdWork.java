/*
 * Prepares the single process that runs the credentials-and-bucket script on an Ozone Manager
 * role. beforeProcessCreation gives the process its arguments in a fixed order: service ID, bucket
 * name, then "secure" or "unsecure". It also sets the OM role's user and group and, when Ozone
 * security is on, Kerberos configuration taken from a Hive metastore role. The process name is the
 * key GetOzoneCredentialsCommand uses afterwards to find this process and copy its output into the
 * command result.
 */
package com.wellerix.cmf.service.ozone;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.csd.components.DynamicDaemonRoleHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetOzoneCredentialsCmdWork extends OneOffRoleProcCmdWork {
    private static Logger LOG = LoggerFactory.getLogger(GetOzoneCredentialsCmdWork.class);

    public static final String PROCESS_NAME = "ozone-get-credentials";

    private String bucketName;

    /**
     * Both parameters are bound by Jackson, so the work can be stored and rebuilt from its roleId
     * and bucketName properties. bucketName is not checked here, only later when the process is
     * prepared.
     */
    @VisibleForTesting
    public GetOzoneCredentialsCmdWork(@JsonProperty("roleId") Long roleId,
                                      @JsonProperty("bucketName") String bucketName) {
        super(roleId);
        this.bucketName = bucketName;
    }

    @Override
    protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
        ServiceDataProvider sdp = ctx.getServiceDataProvider();

        // Resolved first, so a role whose handler is not a DynamicDaemonRoleHandler fails with
        // IllegalStateException before any argument or configuration work is done.
        DynamicDaemonRoleHandler omRoleHandler = getOMHandler(sdp, role);
        // Setup arguments for the process
        List<String> args = Lists.newArrayList();
        // Arguments are added in a fixed order: service ID, bucket name, then the mode word.
        // Reordering these adds changes what the script receives in each position.
        args.add(OzoneHelper.getOzoneServiceId(role, ctx.getServiceDataProvider()));
        // A null bucket name throws NullPointerException here, after the service ID lookup has
        // already run.
        Preconditions.checkNotNull(bucketName);
        args.add(bucketName);
        Map<String, String> env = Maps.newHashMap();
        // This command is run only on the OM and can be run either in secure or unsecure mode, depending on whether the service has Kerberos on or off.
        boolean securityEnabled = OzoneHelper.isOzoneSecurityEnabled(role, ctx.getServiceDataProvider());
        if (securityEnabled) {
            DbCluster cluster = role.getService().getCluster();
            // Get one of the Hive metastores in the cluster.
            List<DbRole> hiveMetaStoreRoles = ctx.getCmfEM().findRolesInClusterByType(cluster,
                    HiveServiceHandler.RoleNames.HIVEMETASTORE.name());
            if (hiveMetaStoreRoles.isEmpty()) {
                throw new CommandException(String.format(
                        "No Hive metastore server found on cluster: %s", cluster.getName()));
            }
            // The first metastore returned is used only as the source of Kerberos configuration,
            // so the list order from findRolesInClusterByType decides which one it is.
            DbRole metaStore = hiveMetaStoreRoles.get(0);
            // env is handed to configForKerberos before it is set on the process, so anything that
            // call adds to it ends up in the process environment. The returned bytes become the
            // process configuration data.
            byte[] configBytes = CommandUtils.configForKerberos(ctx.getServiceDataProvider(), ctx.getCmfEM(),
                    metaStore, env);
            proc.setConfigurationData(configBytes);
            args.add("secure");
        } else {
            args.add("unsecure");
        }
        // Dynamically generated configuration of the OM role, used for the process user and group.
        Map<String, Object> confData = omRoleHandler.prepareConfiguration(role);
        // User and group come from the OM role's freshly prepared configuration, so the script
        // runs as the user and group that configuration names for the OM.
        proc.setUser(omRoleHandler.getProcessUser(confData));
        proc.setGroup(omRoleHandler.getProcessGroup(confData));
        proc.setProgram("ozone/get-credentials-and-create-bucket.sh");
        proc.setArguments(args);
        proc.setEnvironment(env);
    }

    /**
     * The role is reported as RUNNING after the process ends, whatever the process output was.
     */
    @Override
    protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
        return RoleState.RUNNING;
    }

    @Override
    public String getProcessName() {
        return PROCESS_NAME;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
        return MessageWithArgs.of("message.command.role.ozone.getCredentials.help");
    }

    @VisibleForTesting
    public DynamicDaemonRoleHandler getOMHandler(ServiceDataProvider sdp, DbRole om) {
        RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(om);
        // instanceof is false for null, so a missing handler also fails this checkState with
        // IllegalStateException instead of reaching the cast.
        Preconditions.checkState(rh instanceof DynamicDaemonRoleHandler);
        return (DynamicDaemonRoleHandler) rh;
    }
}
