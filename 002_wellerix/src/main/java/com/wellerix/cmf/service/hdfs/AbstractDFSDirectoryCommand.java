package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PathParamSpecEvaluator;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.config.URIParamSpecEvaluator;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

/**
 * The abstract class for DFS directory service commands.
 */
public abstract class AbstractDFSDirectoryCommand
        extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
    protected final ServiceHandler serviceHandler;

    protected AbstractDFSDirectoryCommand(ServiceHandler serviceHandler,
                                          ServiceDataProvider sdp) {
        super(sdp);
        this.serviceHandler = serviceHandler;
    }

    @Override
    protected boolean isExclusive() {
        return false;
    }

    /**
     * Helper method that tries finding a DFS dependency depending on whether the target service is in a compute cluster.
     *
     * @param target is the target service that is asking for DFS dependency.
     * @param getRemoteHdfs if true this looks only for a remote DFS; otherwise it returns a local or dependency DFS.
     * @return {@link DfsConnector} found for the service, or null.
     */
    protected DfsConnector getDfsConnector(DbService target, boolean getRemoteHdfs) {
        // Returns null when no DFS is found. The remote lookup applies only to compute clusters
        // whose data context is not remote, and is null in every other case.
        CmfEntityManager cmf = CmfEntityManager.currentCmfEntityManager();
        ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
        // A compute cluster's local DFS is the first HDFS or CORE_SETTINGS service in that
        // cluster, and its remote DFS comes from the service's dependencies. Other clusters use
        // the dependency chain for the local DFS and never have a remote one.
        if (target.getCluster().isCompute() && !target.getCluster().getFromDataContext().isRemote()) {
            // target is in a compute cluster whose data context is not remote

            if (getRemoteHdfs) {
                // look up the DFS connector through the service's dependencies
                return DependencyUtils.getDfsConnectorForService(target, shr, cmf);
            } else {
                // use the first HDFS or core settings service in the target's cluster
                ImmutableSet<String> dfsTypes = ImmutableSet.of("HDFS", "CORE_SETTINGS");
                DbService localHdfs = cmf.findServicesInCluster(target.getCluster())
                        .stream()
                        .filter(s -> dfsTypes.contains(s.getServiceType()))
                        .findFirst().orElse(null);
                // localHdfs is null when the cluster has neither service type, and it is passed on
                // in that form.
                return ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(shr, localHdfs, DfsConnector.TYPE);
            }
        }
        if (getRemoteHdfs) {
            return null;
        }
        return DependencyUtils.createDependencyConnectorFromChain(target, shr, cmf, DfsConnector.TYPE);
    }

    /**
     * Creates the actual work that can be done given the connector and target service.
     *
     * @param dfs is the DfsConnector needed to create the actual work.
     * @param target is the DbService that asks for this work.
     * @param args is the command's service argument needed to create actual work.
     *
     * @return a {@link CmdWork} that represents the work that can be done.
     */
    protected abstract CmdWork createCmdWork(DfsConnector dfs,
                                             DbService target,
                                             SvcCmdArgs args);

    @Override
    public CmdWork constructWork(DbService target,
                                 SvcCmdArgs args)
            throws CmdNoopException {
        // build the work for the local DFS first
        DfsConnector dfs = getDfsConnector(target, false);
        // The local work is built before the remote DFS is looked up, so any failure in
        // createCmdWork for the local DFS, such as a null connector, happens even when remote work
        // replaces it.
        CmdWork local = createCmdWork(dfs, target, args);

        DfsConnector remoteDfs = getDfsConnector(target, true);
        // without a remote DFS, the local work is used
        if (remoteDfs == null) {
            return local;
        }
        // a remote DFS takes precedence over the local one
        CmdWork remote = createCmdWork(remoteDfs, target, args);
        return remote;
    }

    @Override
    public MessageWithArgs checkAvailabilityImpl(DbService service) {
        DfsConnector localDfs = getDfsConnector(service, false);
        DfsConnector remoteDfs = getDfsConnector(service, true);
        // Availability follows the same precedence as constructWork: a remote DFS, if present, is
        // the one checked.
        DfsConnector connector = remoteDfs != null ? remoteDfs : localDfs;
        if (connector == null) {
            return MessageWithArgs.of("message.command.service.dirCommand.noDfs");
        } else {
            // A null result from hasSufficientRunningRoles means enough roles are running, and in
            // that case the command is available.
            if (connector.getServiceHandler().hasSufficientRunningRoles(connector.getService()) == null) {
                return null;
            }
        }
        return MessageWithArgs.of("message.command.service.dirCommand.dfsNotRunning", service.getDisplayName());
    }

    @Override
    public String getAuthority() {
        return "AUTH_SERVICE_CONFIG";
    }

    /**
     * Get the name of the directory on the DFS.
     */
    public abstract String getDirectoryName(DbService service)
            throws ParamParseException;

    /**
     * Get the process user of the service
     */
    @VisibleForTesting
    public String getUser(DbService service) {
        return serviceHandler.getHdfsUser(service);
    }

    /**
     * Get the process group of the service
     */
    @VisibleForTesting
    public String getGroup(DbService service)
            throws ParamParseException {
        return serviceHandler.getProcessGroupParamSpec()
                .extractFromStringMap(service.getServiceConfigsMap(),
                        serviceHandler.getVersion());
    }

    @Override
    public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
        return super.simpleRetry(cmd, dryRun);
    }

    private String evaluateRolePath(DbRole role, ParamSpecEvaluator evaluator) {
        DbService service = role.getService();
        // The role must belong to a service of this handler's type, otherwise an
        // IllegalArgumentException is thrown before any evaluation.
        Preconditions.checkArgument(service.getServiceType()
                .equals(serviceHandler.getServiceType()));

        try {
            RoleHandler rh = serviceHandler.getRoleHandler(role.getRoleType());
            ConfigEvaluationContext context = ConfigEvaluationContext.of
                    (sdp, service, role, rh);
            // Only the first evaluated value is used. An empty result makes get() throw
            // NoSuchElementException, and a ConfigGenException is rethrown unchecked.
            EvaluatedConfig config = evaluator.evaluateConfig(context)
                    .stream().findFirst().get();
            return config.getValue();
        } catch (ConfigGenException e) {
            throw new RuntimeException(e);
        }
    }

    protected String evaluateRolePath(DbRole role, PathParamSpec param) {
        PathParamSpecEvaluator evaluator = new PathParamSpecEvaluator(param);
        return evaluateRolePath(role, evaluator);
    }

    protected String evaluateRoleURI(DbRole role, URIParamSpec param) {
        URIParamSpecEvaluator evaluator = new URIParamSpecEvaluator(param);
        return evaluateRolePath(role, evaluator);
    }
}
