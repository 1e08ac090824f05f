/*
 * Implements the server-level API operations. They read and update the server's own configuration,
 * report database, version and Kerberos facts, list principals and return their keytabs, import
 * cluster templates, locate the telemetry publisher, and export or replace a whole deployment.
 * Reads go through the inherited cmfEM and serviceHandlerRegistry, while most deployment work is
 * handed to sibling DAOs built fresh from daoFactory, so each step runs through that DAO's own
 * checks. updateDeployment2 and updateDeployment first take an EXPORT snapshot, optionally tear it
 * down in dependency order and flush, then recreate everything from the request and return a new
 * snapshot. Several branches depend on ApiVersionContext.getVersion(), chiefly the thresholds 7
 * and 32.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.AuthRoleManagerDao;
import com.wellerix.api.dao.ClouderaMasterServerDao;
import com.wellerix.api.dao.ClusterManagerDao;
import com.wellerix.api.dao.CmPeerManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.DataContextManagerDao;
import com.wellerix.api.dao.ExternalUserMappingManagerDao;
import com.wellerix.api.dao.HostManagerDao;
import com.wellerix.api.dao.HostTemplateManagerDao;
import com.wellerix.api.dao.RoleManagerDao;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.dao.UserManagerDao;
import com.wellerix.api.model.ApiAuthRole;
import com.wellerix.api.model.ApiAuthRoleList;
import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterFilterType;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiDeployment2;
import com.wellerix.api.model.ApiExternalUserMapping;
import com.wellerix.api.model.ApiExternalUserMappingList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostTemplate;
import com.wellerix.api.model.ApiHostTemplateList;
import com.wellerix.api.model.ApiKerberosInfo;
import com.wellerix.api.model.ApiPrincipalList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiScmDbInfo;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.model.ApiUser2List;
import com.wellerix.api.model.ApiVersionInfo;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.command.ClusterTemplate;
import com.wellerix.cmf.command.ClusterTemplateImportArgs;
import com.wellerix.cmf.command.ClusterTemplateImportContext;
import com.wellerix.cmf.command.ClusterTemplateInstantiatorVisited;
import com.wellerix.cmf.command.ClusterTemplateValidator;
import com.wellerix.cmf.command.ClusterTemplateVisited;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.GenerateCredentialsCommand;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.cluster.ClusterUtils;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClouderaMasterServerDaoImpl extends ManagerDaoBase implements ClouderaMasterServerDao {
    /**
     * Platform line separator used to join several localized validation messages into one
     * IllegalArgumentException message in validateAndPrepareContext.
     */
    private final static String LINE_SEPARATOR =
            System.getProperty("line.separator");

    private static Logger LOG = LoggerFactory.getLogger(ClouderaMasterServerDaoImpl.class);
    /**
     * Only consulted when deleting the logged-in user during a deployment replace fails with
     * NoSuchElementException; the exception is rethrown only if this reports an authenticated
     * user.
     */
    private final CurrentUserManager currentUserMgr;

    /**
     * Localizes a MessageWithArgs through I18n.t with its message id and args, then escapes the
     * text with Util.escapeForJS; every Preconditions message built in validateAndPrepareContext
     * passes through it.
     */
    private static final Function<MessageWithArgs, String> MESSAGE_TO_STRING = new Function<MessageWithArgs, String>() {
        public String apply(MessageWithArgs input) {
            return Util.escapeForJS(I18n.t(input.messageId, input.args));
        }
    };

    /**
     * Protected, so callers outside the package and its subclasses cannot build it directly;
     * daoFactory is handed to ManagerDaoBase, and the helpers below call it to reach the sibling
     * DAOs.
     */
    protected ClouderaMasterServerDaoImpl(DAOFactory daoFactory,
            CurrentUserManager currentUserMgr,
            DaoImplUtils daoImplUtils) {
        super(daoFactory);
        this.currentUserMgr = currentUserMgr;
    }

    /**
     * Returns the server's own config container entries. FULL view also runs
     * ScmHandler.validateModel and attaches the results, while every other view passes null
     * validation. rawView passes a null ConfigSpec, so entries are listed without the scm spec.
     * Names are uppercased on the way out, while updateConfig lowercases incoming names.
     */
    @Override
    @TxReadOnly
    public ApiConfigList getConfig(DataView view, boolean rawView) {
        ApiConfigList configList = new ApiConfigList();
        ValidationCollection validation = null;

        ScmHandler sch = serviceHandlerRegistry.getScmHandler();
        DbConfigContainerConfigProvider configProvider = cmfEM.getScmConfigProvider();
        DbConfigContainer configContainer = configProvider.getConfigContainer();

        if (view == DataView.FULL) {
            validation = sch.validateModel(serviceHandlerRegistry, configProvider);
        }
        ValidationContext context = ValidationContext.of(configContainer);

        // A null spec in raw view means values are reported without ConfigSpec processing;
        // updateConfig relies on this by returning getConfig(EXPORT, true) after a raw update and
        // getConfig(SUMMARY, false) otherwise.
        modelFactory.populateConfigList(configList,
                    context,
                    configContainer.getImmutableConfigs(),
                    rawView ? null : sch.getConfigSpec(),
                    validation,
                    view, Release.NULL,
                    Enums.ConfigScope.CONFIG_CONTAINER);

        // Uppercasing happens after populateConfigList, so only the returned DTOs change; e.g. an
        // entry named foo_bar is reported as FOO_BAR, and updateConfig accepts either form when it
        // is sent back.
        for (ApiConfig c : configList) {
          c.setName(c.getName().toUpperCase());
        }

        return configList;
    }

    /**
     * Convenience overload that records the change under the localized scmUpdateViaApi revision
     * message.
     */
    @TxCommit
    @Override
    public ApiConfigList updateConfig(ApiConfigList config, boolean rawUpdate) {
        return updateConfig(config, rawUpdate,
                I18n.t("message.configRevision.scmUpdateViaApi"));
    }

    /**
     * Begins config work under message, normalizes each entry's name to lowercase, pins the
     * immutable environment parameter, and applies the list through updateConfigs. It then returns
     * the re-read config, in raw EXPORT form for raw updates and SUMMARY otherwise.
     */
    @Override
    @TxCommit
    public ApiConfigList updateConfig(ApiConfigList config, boolean rawUpdate, String message) {
        // Update scm configs
        DbConfigContainer container = cmfEM.getScmConfigProvider().getConfigContainer();
        ConfigSpec cspec = serviceHandlerRegistry.getScmHandler().getConfigSpec();
        // Runs before any entry is touched, so the changes made by updateConfigs below fall under
        // work begun with this revision message.
        operationsManager.beginConfigWork(cmfEM, message, false);

        // An empty list skips both the normalization and updateConfigs, but config work has
        // already been begun and the current config is still returned.
        if (!config.getConfigs().isEmpty()) {
            for (ApiConfig c: config) {
                // This makes the field effectively case-insensitive as ConfigMap is already case-insensitive.
                c.setName(c.getName().toLowerCase());
                // The environment parameter never takes a null value from the request. A non-null
                // value is accepted only while the stored value is still the default, so once it
                // has moved away from the default every later request is reset to the stored
                // value.
                if (c.getName().equals(ScmParams.CDP_ENV.getTemplateName())) {
                    // Read from the live container, so the checks below compare against the stored
                    // value and not against anything else in this request.
                    ScmParams.CdpEnv previousCdpEnv = ScmHandler.getScmConfigValue(ScmParams.CDP_ENV,
                            cmfEM.getScmConfigProvider());
                    // If the value to be updated with is null, then it's a delete
                    // However CDP_ENV is an immutable attribute so it always gets set to the default
                    // But if someone sets a value in the request, that value again has to be reset after delete.
                    // So in case c.Value is null, I need to reset the previous value.
                    if (c.getValue() == null) {
                        LOG.info("Skipping deletion of config " + ScmParams.CDP_ENV.getTemplateName() + " because it is immutable.");
                        c.setValue(previousCdpEnv.name());
                    }
                    // Any non null case should ensure, that previous value is the default value.
                    // If it is not, it will be set back to previous
                    else {
                        // Worked case: the stored value is the default and the request names a
                        // constant of ScmParams.CdpEnv, so valueOf accepts it and name() stores
                        // the exact constant spelling. A name that is not a constant makes valueOf
                        // throw IllegalArgumentException, which aborts the whole update.
                        if (previousCdpEnv.equals(ScmParams.CDP_ENV.getDefaultValueNoVersion())) {
                            // We use valueOf to validate input
                            // We thereby keep a canonical representation in the db which
                            // does not depend on how the user enters it in the json request.
                            c.setValue(ScmParams.CdpEnv.valueOf(c.getValue()).name());
                        } else {
                            c.setValue(previousCdpEnv.name());
                        }
                    }
                }
            }

            // Reached only for non-empty lists. rawUpdate passes a null ConfigSpec, matching
            // getConfig's raw view; otherwise the scm spec governs how the values are applied.
            updateConfigs(null, null, null, null, container, rawUpdate ? null : cspec, config);
        }

        // The re-read goes through getConfig, so the returned names come back uppercased even
        // though they were stored from lowercased input.
        return getConfig(rawUpdate ? DataView.EXPORT : DataView.SUMMARY, rawUpdate);
    }

    /**
     * Reports whether the embedded database is in use, and maps the entity manager factory's
     * database type, through its properties value, onto ApiScmDbInfo.ScmDbType.
     */
    @Override
    @TxReadOnly
    public ApiScmDbInfo getScmDbInfo() {
        ApiScmDbInfo scmDbInfo = new ApiScmDbInfo();
        scmDbInfo.setEmbeddedDbUsed(sdp.getEmbeddedDbManager().isCmUsingEmbeddedDb());
        scmDbInfo.setScmDbType(ApiScmDbInfo.ScmDbType.convert(
            DbType.getDatabaseType(sdp.getEntityManagerFactory())
                    .getDbPropertiesValue())
        );
        return scmDbInfo;
    }

    /**
     * Collects the principals required by every role of each service whose handler says it needs
     * credentials. If missingOnly is set, it then removes principals that already have a stored
     * credential. The HashSet removes duplicates shared by several roles, and the output order is
     * the set's iteration order. E.g. roles needing a and b, with a stored credential for a, give
     * [b] when missingOnly is set and both otherwise.
     */
    @Override @TxReadOnly
    public ApiPrincipalList getKerberosPrincipals(boolean missingOnly) {
        ApiPrincipalList ret = new ApiPrincipalList();

        // Find all the required principals.
        Set<String> allPrincs = Sets.newHashSet();
        for (DbService s : cmfEM.findAllServices()) {
            ServiceHandler sh = serviceHandlerRegistry.get(s);
            // Services whose handler needs no credentials add no principals, so a cluster without
            // Kerberos yields an empty list.
            if (!sh.requiresCredentials(cmfEM, s)) {
                continue;
            }

            for (DbRole r : s.getRoles()) {
                // Only the values of each role handler's required-principal map are kept; the null
                // second argument is passed through as is.
                allPrincs.addAll(sh.getRoleHandler(r.getRoleType())
                    .getRequiredPrincipals(r, null).values());
            }
        }

        // If missingOnly is true, then figure out current principals and remove
        // them from the list.
        if (missingOnly) {
            // Any stored credential counts here, whichever service or role it was created for.
            for (DbCredential cred : cmfEM.findAllCredentials()) {
                allPrincs.remove(cred.getPrincipal());
            }
        }

        ret.setPrincipals(Lists.newArrayList(allPrincs));

        return ret;
    }

    /**
     * Validates the template completely before anything is scheduled, so a bad template fails with
     * IllegalArgumentException and no command is created. It then runs the global
     * ClusterTemplateImport command with the prepared context and returns it in FULL view.
     */
    @Override
    @TxCommit
    public ApiCommand importClusterTemplate(ClusterTemplate template, boolean addRepositories) {
        ClusterTemplateImportContext ctx = validateAndPrepareContext(cmfEM, template, addRepositories);
        DbCommand cmd = operationsManager.executeGlobalCmd(cmfEM, "ClusterTemplateImport",
            ClusterTemplateImportArgs.of(ctx));

        return modelFactory.newCommand(cmd, DataView.FULL);
    }

    /**
     * Finds the first MGMT service and its first TELEMETRYPUBLISHER role, reads the SSL flag and
     * the server port from that role's parameters, and joins them with the role's host name. E.g.
     * SSL on, host h1 and port 9000 give the https form with h1 and 9000. A missing service or
     * role, or a parameter that cannot be parsed, becomes IllegalStateException.
     */
    @Override
    @TxReadOnly
    public String getTelemetryPublisherUrl() {
        // getFirst with a null default turns an empty result into null instead of throwing, so the
        // explicit check below supplies the error message.
        DbService mgmt = Iterables.getFirst(cmfEM.findServicesByType("MGMT"), null);
        if (mgmt == null) {
            throw new IllegalStateException("Mgmt service not found");
        }
        DbRole telepubRole = Iterables.getFirst(mgmt.getRolesWithType(MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name()), null);
        if (telepubRole == null) {
            throw new IllegalStateException("Telemetry Publisher role not found");
        }
        boolean enableSsl;
        try {
            enableSsl = MgmtParams.TELEMETRYPUBLISHER_SSL_ENABLED.extract(telepubRole);
        } catch (ParamParseException e) {
            throw new IllegalStateException("Could not extract Telemetry Publisher SSL", e);
        }
        String hostName = telepubRole.getHost().getName();
        long port;
        try {
            port = MgmtParams.TELEMETRYPUBLISHER_SERVER_PORT.extract(telepubRole);
        } catch (ParamParseException e) {
            throw new IllegalStateException("Could not extract Telemetry Publisher server port parameter", e);
        }
        // %d formats the long port; the scheme is http, with s appended only when SSL is enabled.
        return String.format("http%s://%s:%d", enableSsl ? "s" : "", hostName, port);
    }

    /**
     * Runs four checks in order and stops at the first failure with IllegalArgumentException:
     * instantiator parse errors, duplicate references, template parse errors, and finally
     * ClusterTemplateValidator against the current model. The message is the localized, escaped
     * errors joined by the line separator. The returned context carries both visitors, so the
     * import command does not parse the template again.
     */
    private ClusterTemplateImportContext validateAndPrepareContext(CmfEntityManager em,
        ClusterTemplate template, boolean addRepositories) {
        // parse configs from instantiator
        ClusterTemplateInstantiatorVisited paramsVisited = new ClusterTemplateInstantiatorVisited();
        // The instantiator is visited first; its parsed parameters are handed to the validator
        // later, together with the template visitor.
        paramsVisited.visit(template.getInstantiator());
        Preconditions.checkArgument(paramsVisited.getErrorMsgs().isEmpty(),
                Joiner.on(LINE_SEPARATOR).join(Collections2.transform(paramsVisited.getErrorMsgs(), MESSAGE_TO_STRING)));

        // parse cluster template elements: role_configs and role_config_groups

        ClusterTemplateVisited clusterTemplateVisited = new ClusterTemplateVisited();
        clusterTemplateVisited.visit(template);
        // All duplicate references go into one message whose single argument is the comma-joined
        // refs; e.g. refs r1 and r2 give one message carrying r1,r2. Here the transformed
        // collection itself is the message object, so Preconditions renders it through its string
        // form instead of joining it.
        Preconditions.checkArgument(clusterTemplateVisited.getDuplicateRefs().isEmpty(),
                Collections2.transform(Collections.singletonList(MessageWithArgs.of(
                        "message.command.cluster.importClusterTemplate.errors.validation.duplicateReferences",
                        Joiner.on(',').join(clusterTemplateVisited.getDuplicateRefs())
                )), MESSAGE_TO_STRING));
        Preconditions.checkArgument(clusterTemplateVisited.getErrorMsgs().isEmpty(),
                Joiner.on(LINE_SEPARATOR).join(Collections2.transform(clusterTemplateVisited.getErrorMsgs(), MESSAGE_TO_STRING)));

        // Runs only after both visitors reported no parse errors; the validator receives em as
        // well as both visitors.
        List<MessageWithArgs> errors = ClusterTemplateValidator.validate(
                clusterTemplateVisited, paramsVisited, em);

        Preconditions.checkArgument(errors.isEmpty(),
                Joiner.on(LINE_SEPARATOR).join(Collections2.transform(errors, MESSAGE_TO_STRING)));

        return new ClusterTemplateImportContext(template, clusterTemplateVisited,
                paramsVisited, addRepositories);
    }

    /**
     * Treats the deployment as Kerberized as soon as one cluster handler requires credentials, and
     * stops at that cluster. With no clusters, or none requiring credentials, the result carries
     * false and ClusterUtils.populateKerberosInfo is not called.
     */
    @Override
    @TxReadOnly
    public ApiKerberosInfo getKerberosInfo() {
        boolean isKerberized = false;
        for (DbCluster c: cmfEM.findAllClusters()) {
            ClusterHandler ch = serviceHandlerRegistry.get(c);
            boolean requiresCredentials = ch.requiresCredentials(serviceHandlerRegistry, cmfEM, c);

            if (requiresCredentials) {
                isKerberized = true;
                break;
            }
        }

        ApiKerberosInfo result = new ApiKerberosInfo(isKerberized);
        if (isKerberized) {
            ClusterUtils.populateKerberosInfo(cmfEM, result);
        }

        return result;
    }

    /**
     * Copies build metadata from VersionData. Has no transaction annotation and reads no persisted
     * state; both deployment exports embed its result.
     */
    @Override
    public ApiVersionInfo getVersion() {
        ApiVersionInfo versionInfo = new ApiVersionInfo();
        versionInfo.setBuildTimestamp(VersionData.getBuildTimestamp());
        versionInfo.setBuildUser(VersionData.getBuildUser());
        versionInfo.setGitHash(VersionData.getGitHash());
        versionInfo.setSnapshot(VersionData.isSnapshot());
        versionInfo.setVersion(VersionData.getVersion());
        return versionInfo;
    }

    /**
     * Accepts only EXPORT or EXPORT_REDACTED; any other view throws IllegalArgumentException. It
     * builds the snapshot by asking each sibling DAO for its part in that view. From API version
     * 32 it includes clusters without a filter, plus data contexts, auth roles and external user
     * mappings; earlier versions list only BASE clusters. Peers and the all-hosts config appear
     * only when their features are available, host templates only from version 7.
     */
    @Override
    @TxReadOnly
    public ApiDeployment2 getDeployment2(DataView dataView) {
        Preconditions.checkArgument(dataView == DataView.EXPORT ||
                                    dataView == DataView.EXPORT_REDACTED);

        ApiDeployment2 deployment = new ApiDeployment2();

        deployment.setTimestamp(new Date());
        deployment.setVersionInfo(getVersion());
        if (ApiVersionContext.getVersion() >= 32) {
            deployment.setClusters(daoFactory.newClusterManager().
                listClusters(dataView).getClusters());
            deployment.setDataContexts(daoFactory.newDataContextManagerDao().readDataContexts());
            deployment.setAuthRoles(daoFactory.newAuthRoleManagerDao().listAuthRoles(dataView).getAuthRoles());
            deployment.setExternalUserMappings(daoFactory.newExternalUserMappingManagerDao().
                listExternalUserMappings(dataView).getExternalUserMappings());
        } else {
            deployment.setClusters(daoFactory.newClusterManager().
                listClusters(dataView, ApiClusterFilterType.BASE).getClusters());
        }
        deployment.setUsers2(daoFactory.newUserManager().listUsers2(dataView).getUsers2());
        deployment.setHosts(daoFactory.newHostManager().getAllHosts(dataView));

        // getMgmtService signals absence with NoSuchElementException. Catching it lets a
        // deployment without a management service still export, and deleteMgmtService then skips
        // the null.
        try {
            deployment.setManagementService(daoFactory.newServiceManager().getMgmtService(dataView));
        } catch (NoSuchElementException e) {
            deployment.setManagementService(null);
        }
        deployment.setManagerSettings(daoFactory.newCmsManager().
            getConfig(dataView, false));
        if (ApiFeature.ALL_HOSTS_CONFIG.isAvailable()) {
          deployment.setAllHostsConfig(daoFactory.newHostManager().getAllHostsConfig(dataView));
        }

        if (ApiFeature.PEERS.isAvailable()) {
            deployment.setPeers(daoFactory.newCmPeerManager().listPeers(dataView).getCmPeers());
        }

        // Host templates are gathered per exported cluster, so they follow the same
        // version-dependent cluster filter; with no clusters an empty list is still set.
        if (ApiVersionContext.getVersion() >= 7) {
            HostTemplateManagerDao hostTemplateManagerDao = daoFactory.newHostTemplateManager();
            List<ApiHostTemplate> hostTemplates = new ArrayList<>();
            for (ApiCluster c : deployment.getClusters()) {
                ApiHostTemplateList clusterTemplates = hostTemplateManagerDao.getAllHostTemplates(c.getName());
                hostTemplates.addAll(clusterTemplates.getHostTemplates());
            }
            deployment.setHostTemplates(new ApiHostTemplateList(hostTemplates));
        }
        return deployment;
    }

    /**
     * Promotes a v1 deployment to the v2 shape against the current model and applies the same
     * admin check.
     */
    @TxReadOnly @VisibleForTesting
    void verifyAdminUser(ApiDeployment deployment) {
        verifyAdminUser2(ApiUserUtils.promoteToV2(deployment, cmfEM));
    }

    /**
     * Throws IllegalArgumentException for a null deployment, a null or empty user list, or a list
     * where no user holds an admin role. A role counts only if findAuthRole resolves it and it is
     * either ROLE_ADMIN itself with no base role, or a role whose base role is ROLE_ADMIN. E.g.
     * one user whose only role ref cannot be resolved fails the check.
     */
    @TxReadOnly @VisibleForTesting
    void verifyAdminUser2(ApiDeployment2 deployment) {
        Preconditions.checkArgument(deployment != null,
            "Deployment cannot be null");
        Preconditions.checkArgument(deployment.getUsers2() != null &&
            !deployment.getUsers2().isEmpty(),
            "Deployment must contain a user list");

        Preconditions.checkArgument(
            Iterables.any(deployment.getUsers2(), new Predicate<ApiUser2>() {
                @Override
                public boolean apply(ApiUser2 user) {
                    for (ApiAuthRoleRef role: user.getAuthRoles()) {
                      DbAuthRole aRole = findAuthRole(role.getUuid(), role.getName());
                      if (aRole == null) {
                          // Skip roles that cannot be resolved.
                          continue;
                      }
                      // UserRole.valueOf throws IllegalArgumentException when the name is not a
                      // UserRole constant, so the whole check then fails instead of skipping that
                      // role.
                      if (aRole.getBaseRoleId() == null &&
                              UserRole.valueOf(aRole.getName()) == UserRole.ROLE_ADMIN) {
                        return true;
                      }

                      if (aRole.getBaseRoleId() != null &&
                              (UserRole.valueOf(aRole.getBaseRoleId().getName()) == UserRole.ROLE_ADMIN)) {
                        return true;
                      }
                    }
                    return false;
                }
            }),
            "Requested deployment does not have an admin user");
    }

    /**
     * Deletes every snapshot host by id. Both update methods call it after clusters and the
     * management service have been deleted.
     */
    private void deleteCurrentHosts(ApiDeployment2 currentDeployment) {
        HostManagerDao hostManager = daoFactory.newHostManager();
        // Delete current hosts
        for (ApiHost host : currentDeployment.getHosts()) {
            hostManager.deleteHost(host.getHostId());
        }
    }

    /**
     * Upserts each host. getHost in FULL view serves only as an existence probe; its
     * NoSuchElementException switches to creating that single host. A null host list changes
     * nothing.
     */
    private void updateHosts(ApiDeployment2 requestedDeployment) {
        if (requestedDeployment.getHosts() != null) {
            HostManagerDao hostManager = daoFactory.newHostManager();
            for (ApiHost host : requestedDeployment.getHosts()) {
                try {
                    // check to see if the host already exists
                    hostManager.getHost(host.getHostId(), DataView.FULL);
                    hostManager.updateHost(host.getHostId(), host);
                } catch (NoSuchElementException e) {
                    hostManager.createHosts(Arrays.asList(host));
                }
            }
        }

    }

    /**
     * Deletes from the leaves up, each by name: every role, then its service, then the cluster.
     * Used below API version 32 and by the v1 updateDeployment, neither of which deletes data
     * contexts.
     */
    private void deleteClusters(ApiDeployment2 currentDeployment) {
        ClusterManagerDao clusterManager = daoFactory.newClusterManager();
        ServiceManagerDao serviceManager = daoFactory.newServiceManager();
        RoleManagerDao roleManagerDao = daoFactory.newRoleManager();
        // Delete current clusters - including services and roles
        for (ApiCluster cluster : currentDeployment.getClusters()) {
            for (ApiService service : cluster.getServices()) {
                for (ApiRole role : service.getRoles()) {
                    roleManagerDao.deleteRole(cluster.getName(), service.getName(),
                        role.getName());
                }
                serviceManager.deleteService(cluster.getName(), service.getName());
            }
            clusterManager.deleteCluster(cluster.getName());
        }
    }

    /**
     * Creates all requested clusters with one createClusters call, passing true unchanged; a null
     * list changes nothing.
     */
    private void updateClusters(ApiDeployment2 requestedDeployment) {
        if (requestedDeployment.getClusters() != null) {
            ClusterManagerDao clusterManager = daoFactory.newClusterManager();
            clusterManager.createClusters(new ApiClusterList(
                requestedDeployment.getClusters()), true);
        }
    }

    /**
     * Same role, then service, then cluster teardown as deleteClusters, for one cluster;
     * deleteMultiClusters calls it in cluster-type order.
     */
    private void deleteCluster(ApiCluster cluster) {
        ClusterManagerDao clusterManagerDao = daoFactory.newClusterManager();
        ServiceManagerDao serviceManagerDao = daoFactory.newServiceManager();
        RoleManagerDao roleManagerDao = daoFactory.newRoleManager();
        for (ApiService service : cluster.getServices()) {
            for (ApiRole role : service.getRoles()) {
                roleManagerDao.deleteRole(cluster.getName(), service.getName(),
                    role.getName());
            }
            serviceManagerDao.deleteService(cluster.getName(), service.getName());
        }
        clusterManagerDao.deleteCluster(cluster.getName());
    }

    /**
     * Delete all clusters, with compute clusters first since they reference base
     * clusters through the data context.
     * We need to do this because we cannot just delete the Data Context without first deleting the compute cluster.
     * However we cannot create the data context without first creating the cluster
     *
     * @param requestedDeployment The deployment
     */
    private void deleteMultiClusters(ApiDeployment2 requestedDeployment) {
        // Returns without deleting anything when either list is null. Clusters whose type is
        // neither COMPUTE_CLUSTER nor BASE_CLUSTER are not deleted here.
        if (requestedDeployment.getClusters() == null
                || requestedDeployment.getDataContexts() == null) {
            // A deployment without clusters or data contexts
            return;
        }
        DataContextManagerDao dataContextManagerDao = daoFactory.newDataContextManagerDao();
        // We first delete compute clusters
        requestedDeployment.getClusters().stream()
                .filter(c -> c.getClusterType().equals(ClusterType.COMPUTE_CLUSTER.name())).forEach(c -> deleteCluster(c));
        // Then the data contexts
        requestedDeployment.getDataContexts().forEach(d -> dataContextManagerDao.deleteDataContext(d.getName()));
        // Then the base clusters
        requestedDeployment.getClusters().stream()
                .filter(c -> c.getClusterType().equals(ClusterType.BASE_CLUSTER.name())).forEach(c -> deleteCluster(c));
    }

    /**
     * Mirrors deleteMultiClusters for creation: base clusters, then data contexts, then compute
     * clusters, each cluster group in one createClusters call. A null cluster list changes
     * nothing. Null data contexts fall back to updateClusters, which creates every cluster in one
     * call. With data contexts present, clusters of any other type are not created.
     */
    private void updateMultiClusters(ApiDeployment2 requestedDeployment) {
        if (requestedDeployment.getClusters() == null) {
            return;
        }
        if (requestedDeployment.getDataContexts() == null) {
            // A deployment without data contexts
            updateClusters(requestedDeployment);
            return;
        }
        ClusterManagerDao clusterManagerDao = daoFactory.newClusterManager();
        DataContextManagerDao dataContextManagerDao = daoFactory.newDataContextManagerDao();
        // We first create base clusters since compute clusters might need it
        clusterManagerDao.createClusters(new ApiClusterList(requestedDeployment.getClusters().stream()
                .filter(c -> c.getClusterType().equals(ClusterType.BASE_CLUSTER.name())).collect(Collectors.toList())), true);
        // Then the data contexts
        requestedDeployment.getDataContexts().forEach(d -> dataContextManagerDao.createDataContext(d));
        // Then the compute clusters
        clusterManagerDao.createClusters(new ApiClusterList(requestedDeployment.getClusters().stream()
                .filter(c -> c.getClusterType().equals(ClusterType.COMPUTE_CLUSTER.name())).collect(Collectors.toList())), true);
    }

    /**
     * Deletes each management role and then the service, passing a null cluster name for the
     * management service. A null service in the snapshot is skipped.
     */
    private void deleteMgmtService(ApiDeployment2 currentDeployment) {
        ServiceManagerDao serviceManager = daoFactory.newServiceManager();
        RoleManagerDao roleManager = daoFactory.newRoleManager();
        // Delete current management service
        ApiService mgmtService = currentDeployment.getManagementService();
        if (mgmtService != null) {
            for (ApiRole role : mgmtService.getRoles()) {
                roleManager.deleteRole(null, mgmtService.getName(), role.getName());
            }
            serviceManager.deleteService(null, mgmtService.getName());
        }
    }

    /**
     * Creates the requested management service under a null cluster, using the service's own type;
     * a null service means none is created.
     */
    private void updateManagementService(ApiDeployment2 requestedDeployment) {
        ServiceManagerDao serviceManager = daoFactory.newServiceManager();
        // Update management service
        if (requestedDeployment.getManagementService() != null) {
            serviceManager.createService(null, requestedDeployment.getManagementService().getType(),
                    requestedDeployment.getManagementService());
        }
    }

    /**
     * Resets the settings by sending each current name with a null value through updateConfig in
     * non-raw mode, which treats null as a delete. E.g. an exported FOO=1 is sent as FOO=null and
     * lowercased to foo there. The immutable environment parameter keeps its stored value because
     * of the rule in updateConfig.
     */
    private void deleteManagerSettings(ApiDeployment2 currentDeployment) {
        ApiConfigList settings = currentDeployment.getManagerSettings();
        ClouderaMasterServerDao masterServer = daoFactory.newCmsManager();
        if (settings != null) {
            ApiConfigList nullConfig = new ApiConfigList();
            for (ApiConfig config : settings) {
                nullConfig.add(new ApiConfig(config.getName(), null));
            }
            masterServer.updateConfig(nullConfig, false);
        }
    }

    /**
     * A null list means peers were not exported because the feature is unavailable; otherwise each
     * peer is deleted by name and type.
     */
    private void deletePeers(ApiDeployment2 currentDeployment) {
        List<ApiCmPeer> peers = currentDeployment.getPeers();
        if (peers == null) {
            // Peers may not be supported by this cluster.
            return;
        }
        CmPeerManagerDao peerDao = daoFactory.newCmPeerManager();
        for (ApiCmPeer peer : peers) {
            peerDao.deletePeer(peer.getName(), peer.getType(), DataView.SUMMARY);
        }
    }

    /**
     * Called first in a replace, so templates are gone before the clusters they name through
     * clusterRef are deleted.
     */
    private void deleteHostTemplates(ApiDeployment2 currentDeployment) {
        ApiHostTemplateList hostTemplates = currentDeployment.getHostTemplates();
        if (hostTemplates != null) {
            HostTemplateManagerDao hostTemplateManagerDao = daoFactory.newHostTemplateManager();
            for (ApiHostTemplate template : hostTemplates) {
                hostTemplateManagerDao.deleteHostTemplate(
                        template.getClusterRef().getClusterName(), template.getName());
            }
        }
    }

    /**
     * Applies the requested settings through a fresh server DAO in non-raw mode, so spec handling
     * and the environment-parameter rule apply.
     */
    private void updateManagerSettings(ApiDeployment2 requestedDeployment) {
        if (requestedDeployment.getManagerSettings() != null) {
            ClouderaMasterServerDao masterServer = daoFactory.newCmsManager();
            masterServer.updateConfig(requestedDeployment.getManagerSettings(), false);
        }
    }

    /**
     * Applies the all-hosts config when present; the null first argument is passed through
     * unchanged.
     */
    private void updateAllHostsConfig(ApiDeployment2 requestedDeployment) {
        if (requestedDeployment.getAllHostsConfig() != null) {
            daoFactory.newHostManager().updateAllHostsConfig(
                null, requestedDeployment.getAllHostsConfig());
        }
    }

    /**
     * Every peer must carry a username and a password, otherwise IllegalArgumentException names
     * the peer. Peers are created one at a time, so those before a failing peer have already been
     * created within this transaction.
     */
    private void updatePeers(ApiDeployment2 requestedDeployment) {
        List<ApiCmPeer> peers = requestedDeployment.getPeers();
        if (peers == null) {
            return;
        }
        CmPeerManagerDao peerDao = daoFactory.newCmPeerManager();
        for (ApiCmPeer peer : peers) {
            Preconditions.checkArgument(peer.getUsername() != null,
                    "Peer %s has no username.", peer.getName());
            Preconditions.checkArgument(peer.getPassword() != null,
                    "Peer %s has no password.", peer.getName());
            peerDao.createPeer(peer, peer.getUsername(), peer.getPassword());
        }
    }

    /**
     * Creates all requested external user mappings in one call when the list is non-empty. It
     * always creates and never compares with the current deployment.
     */
    private void updateExternalUsers(ApiDeployment2 currentDeployment,
            ApiDeployment2 requestedDeployment,
            boolean deleteCurrentDeployment) {

        ExternalUserMappingManagerDao dao = daoFactory.newExternalUserMappingManagerDao();

        if (requestedDeployment.getExternalUserMappings() != null &&
            !requestedDeployment.getExternalUserMappings().isEmpty()) {
          // I am gonna do a create call regardless
          dao.createExternalUserMappings(new ApiExternalUserMappingList(
              requestedDeployment.getExternalUserMappings()));
        }

    }
    /**
     * Deletes each exported mapping by name, with its type converted through its string form into
     * ExternalMappingType, then flushes so the deletes reach the database before the custom auth
     * roles are removed.
     */
    private void deleteExternalUsers(ApiDeployment2 currentDeployment) {
      ExternalUserMappingManagerDao dao = daoFactory.newExternalUserMappingManagerDao();

      // getDeployment2 fills this list from API version 32, which is the only case in which this
      // method is called.
      for (ApiExternalUserMapping e : currentDeployment.getExternalUserMappings()) {
          dao.deleteExternalUserMappingByName(
              e.getName(),
              ExternalMappingType.valueOf(e.getType().toString())
          );
      }

      // Flush the statements to the database
      cmfEM.flush();
    }

    /**
     * Deletes only custom roles and keeps every non-custom role, then flushes before the clusters
     * are torn down.
     */
    private void deleteAuthRolesInDeployment(ApiDeployment2 currentDeployment) {
        AuthRoleManagerDao dao = daoFactory.newAuthRoleManagerDao();

        for (ApiAuthRole r : currentDeployment.getAuthRoles()) {
            if (r.getIsCustom()) {
              dao.deleteAuthRoleByName(r.getName());
            }
        }
        // Flush the statements to the database
        cmfEM.flush();
    }

    /**
     * Creates each custom requested role through its own createAuthRoles call, passing true;
     * non-custom roles and a null list are ignored.
     */
    private void updateAuthRoles(ApiDeployment2 currentDeployment,
            ApiDeployment2 requestedDeployment,
            boolean deleteCurrentDeployment) {

        AuthRoleManagerDao dao = daoFactory.newAuthRoleManagerDao();

        if (requestedDeployment.getAuthRoles() != null) {
            for(ApiAuthRole r: requestedDeployment.getAuthRoles()) {
                if (r.getIsCustom()) {
                  dao.createAuthRoles(
                            new ApiAuthRoleList(Arrays.asList(r)),
                            true);
                }
            }
        }
    }

    /**
     * Removes every current user except the logged-in one, after checking that the request has an
     * admin. It then detaches the logged-in user from its custom roles before
     * deleteAuthRolesInDeployment deletes the custom roles.
     */
    private void deleteUsers2(ApiDeployment2 currentDeployment,
    		ApiDeployment2 requestedDeployment) {
        DbUser loggedIn = operationsManager.getLoggedInUser(cmfEM);
        UserManagerDao userManager = daoFactory.newUserManager();
        deleteUsersHelper(userManager, currentDeployment, requestedDeployment);

        // Detach the logged in user from its custom roles.
        for (DbAuthRole role : loggedIn.getImmutableAuthRole()) {
            if (role.isCustom()) {
                // Only custom links are removed; the links to non-custom roles stay, and those
                // roles are never deleted.
                role.removeUser(loggedIn);
            }
        }
    }

    /**
     * Runs updateUsersInternal without its deletion step; updateDeployment2 deletes users
     * separately through deleteUsers2.
     */
    private void updateUsers2(ApiDeployment2 currentDeployment,
        ApiDeployment2 requestedDeployment,
        boolean deleteCurrentDeployment) {

        updateUsersInternal(currentDeployment, requestedDeployment, deleteCurrentDeployment, false);
    }

    /**
     * Upserts each template: updateHostTemplate is tried first, and NoSuchElementException falls
     * back to creating the template under the cluster named in its clusterRef.
     */
    private void updateHostTemplates(ApiDeployment2 requestedDeployment) {
        ApiHostTemplateList hostTemplates = requestedDeployment.getHostTemplates();
        if (hostTemplates != null) {
            HostTemplateManagerDao hostTemplateManagerDao = daoFactory.newHostTemplateManager();
            for (ApiHostTemplate template : hostTemplates) {
                try {
                    hostTemplateManagerDao.updateHostTemplate(
                            template.getClusterRef().getClusterName(),
                            template.getName(), template);
                } catch (NoSuchElementException e) {
                    List<ApiHostTemplate> templateList = Lists.newArrayList(template);
                    hostTemplateManagerDao.createHostTemplates(
                            template.getClusterRef().getClusterName(),
                            new ApiHostTemplateList(templateList));
                }
            }
        }
    }

    /**
     * Merges or replaces the whole deployment in one committing call and returns a fresh EXPORT
     * snapshot. With deleteCurrentDeployment set, everything in the current snapshot is torn down
     * and flushed first; the requested parts are then created. Without it, the requested parts are
     * applied on top of what exists, with hosts and host templates updated in place and other
     * parts created.
     */
    @Override
    @TxCommit
    public ApiDeployment2 updateDeployment2(ApiDeployment2 requestedDeployment,
            boolean deleteCurrentDeployment) {
        // A null request fails with IllegalArgumentException before config work is begun.
        Preconditions.checkArgument(requestedDeployment != null,
                "You failed to provide a deployment object");
        operationsManager.beginConfigWork(cmfEM, "API deployment update", false);

        // Snapshot in EXPORT view taken before any change; every delete helper and the user
        // handling read from it, not from the live model.
        ApiDeployment2 currentDeployment = getDeployment2(DataView.EXPORT);

        // Teardown order: host templates before the clusters they name; users and their
        // custom-role links before the auth roles; compute clusters before data contexts before
        // base clusters; hosts after clusters and the management service.
        if (deleteCurrentDeployment) {
            if (ApiVersionContext.getVersion() >= 7) {
                deleteHostTemplates(currentDeployment);
            }
            if (ApiVersionContext.getVersion() >= 32) {
                deleteUsers2(currentDeployment, requestedDeployment);
                deleteExternalUsers(currentDeployment);
                deleteAuthRolesInDeployment(currentDeployment);
                deleteMultiClusters(currentDeployment);
            } else {
                deleteClusters(currentDeployment);
            }
            deleteMgmtService(currentDeployment);
            deleteCurrentHosts(currentDeployment);
            deleteManagerSettings(currentDeployment);
            deletePeers(currentDeployment);

            // Pushes all deletes to the database before the creations below, which may reuse the
            // same names.
            cmfEM.flush();
        }

        // Creation order: hosts, the management service and peers, then clusters, manager
        // settings, all-hosts config and host templates, then auth roles and mappings. Users come
        // last, after the custom roles they may reference exist.
        updateHosts(requestedDeployment);
        updateManagementService(requestedDeployment);
        updatePeers(requestedDeployment);

        // Same threshold as the >= 32 checks used elsewhere, since versions are integers.
        if (ApiVersionContext.getVersion() > 31) {
            updateMultiClusters(requestedDeployment);
        } else {
            updateClusters(requestedDeployment);
        }
        updateManagerSettings(requestedDeployment);
        updateAllHostsConfig(requestedDeployment);

        if (ApiVersionContext.getVersion() >= 7) {
            updateHostTemplates(requestedDeployment);
        }

        if (ApiVersionContext.getVersion() >= 32) {
            updateAuthRoles(currentDeployment, requestedDeployment, deleteCurrentDeployment);
            updateExternalUsers(currentDeployment, requestedDeployment, deleteCurrentDeployment);
        }
        updateUsers2(currentDeployment, requestedDeployment, deleteCurrentDeployment);

        // Re-read within the same transaction, so the result reflects all of the changes above.
        return getDeployment2(DataView.EXPORT);
    }

    /**
     * v1 export. Uses the same view check and parts as getDeployment2 but returns the v1 user list
     * and clusters from listClusters without a filter type. Data contexts, auth roles and external
     * mappings are not included.
     */
    @Override @TxReadOnly
    public ApiDeployment getDeployment(DataView dataView) {
        Preconditions.checkArgument(dataView == DataView.EXPORT ||
                                    dataView == DataView.EXPORT_REDACTED);
        ApiDeployment deployment = new ApiDeployment();
        deployment.setTimestamp(new Date());
        deployment.setVersionInfo(getVersion());

        deployment.setClusters(daoFactory.newClusterManager().
                listClusters(dataView).getClusters());
        deployment.setUsers(daoFactory.newUserManager().
                listUsers(dataView).getUsers());
        deployment.setHosts(daoFactory.newHostManager().getAllHosts(dataView));
        try {
            deployment.setManagementService(daoFactory.newServiceManager().getMgmtService(dataView));
        } catch (NoSuchElementException e) {
            deployment.setManagementService(null);
        }
        deployment.setManagerSettings(daoFactory.newCmsManager().
            getConfig(dataView, false));
        if (ApiFeature.ALL_HOSTS_CONFIG.isAvailable()) {
            deployment.setAllHostsConfig(daoFactory.newHostManager().getAllHostsConfig(dataView));
        }

        if (ApiFeature.PEERS.isAvailable()) {
            deployment.setPeers(daoFactory.newCmPeerManager().listPeers(dataView).getCmPeers());
        }

        if (ApiVersionContext.getVersion() >= 7) {
            HostTemplateManagerDao hostTemplateManagerDao = daoFactory.newHostTemplateManager();
            List<ApiHostTemplate> hostTemplates = new ArrayList<>();
            for (ApiCluster c : deployment.getClusters()) {
                ApiHostTemplateList clusterTemplates = hostTemplateManagerDao.getAllHostTemplates(c.getName());
                hostTemplates.addAll(clusterTemplates.getHostTemplates());
            }
            deployment.setHostTemplates(new ApiHostTemplateList(hostTemplates));
        }
        return deployment;
    }

    /**
     * Runs the admin check on the request first, so a request that would leave no admin fails
     * before any user is deleted. It then deletes every current user except the logged-in one by
     * name and flushes; updateUsersInternal handles the logged-in user.
     */
    private void deleteUsersHelper(UserManagerDao userManager,
            ApiDeployment2 currentDeployment, ApiDeployment2 requestedDeployment) {
        DbUser loggedIn = operationsManager.getLoggedInUser(cmfEM);
        verifyAdminUser2(requestedDeployment);
        for (ApiUser2 user : currentDeployment.getUsers2()) {
            // Do not delete ourselves
            if (!user.getName().equals(loggedIn.getName())) {
                userManager.deleteUser2(user.getName());
            }
        }
        // Flush the statements to the database
        cmfEM.flush();
    }

    private void updateUsers(ApiDeployment2 currentDeployment,
        ApiDeployment2 requestedDeployment,
        boolean deleteCurrentDeployment) {

        updateUsersInternal(currentDeployment, requestedDeployment, deleteCurrentDeployment, true);
    }

    /**
     * Optionally deletes users, then creates each requested user except the logged-in one, and
     * finally reconciles the logged-in user. When replacing and the request omits that user, it is
     * deleted through deleteUser2ForDeployment; when the request includes it, it is updated in
     * place instead of created. E.g. replacing with [admin2] while logged in as admin1 creates
     * admin2 and tries to delete admin1.
     */
    private void updateUsersInternal(ApiDeployment2 currentDeployment,
            ApiDeployment2 requestedDeployment,
            boolean deleteCurrentDeployment, boolean deleteUsers) {
        DbUser loggedIn = operationsManager.getLoggedInUser(cmfEM);
        UserManagerDao userManager = daoFactory.newUserManager();

        if (deleteCurrentDeployment && deleteUsers) {
            deleteUsersHelper(userManager, currentDeployment,
                                requestedDeployment);
        }

        // Create new users. Note that the logged in user will not be created/deleted here.
        ApiUser2 loggedInFromRequest = null;
        if (requestedDeployment.getUsers2() != null) {
            for (ApiUser2 user : requestedDeployment.getUsers2()) {
                // Matched by name against the logged-in user; if the request lists that name more
                // than once, the last entry wins.
                if (user.getName().equals(loggedIn.getName())) {
                    loggedInFromRequest = user;
                } else {
                    // Each user gets its own createUsers2 call with a one-element list.
                    userManager.createUsers2(
                        new ApiUser2List(Arrays.asList(user)));
                }
            }
        }

        // Handle updating of current user.
        if (deleteCurrentDeployment && loggedInFromRequest == null) {
            // We are deleting the current user since we don't have an entry in the request. However, that is ok,
            // if the user is in the directory
            try {
                userManager.deleteUser2ForDeployment(loggedIn.getName());
            } catch (NoSuchElementException e) {
                // Cannot delete user because user is not in directory
                if (currentUserMgr.isAuthenticated()) {
                    // Propagate the exception only if we are authenticated.
                    throw e;
                }
            }
        } else if (loggedInFromRequest != null) {
            // Update the logged in user from its entry in the request.
            userManager.updateUser2(loggedInFromRequest.getName(), loggedInFromRequest);
        }
    }

    /**
     * v1 replace. The current and requested v1 deployments are promoted to the v2 shape so the
     * same helpers can run. Teardown leaves out data-context ordering, external mappings and auth
     * roles, and users are deleted inside updateUsers, which passes deleteUsers true. Returns a
     * fresh v1 EXPORT snapshot.
     */
    @Override
    @TxCommit
    public ApiDeployment updateDeployment(ApiDeployment requestedDeployment,
            boolean deleteCurrentDeployment) {
        Preconditions.checkArgument(requestedDeployment != null,
                                    "You failed to provide a deployment object");
        operationsManager.beginConfigWork(cmfEM, "API deployment update", false);

        ApiDeployment currentDeployment = getDeployment(DataView.EXPORT);
        ApiDeployment2 currentDeployment2 =
            ApiUserUtils.promoteToV2(currentDeployment, cmfEM);
        ApiDeployment2 requestedDeployment2 =
            ApiUserUtils.promoteToV2(requestedDeployment, cmfEM);

        if (deleteCurrentDeployment) {
            if (ApiVersionContext.getVersion() >= 7) {
                deleteHostTemplates(currentDeployment2);
            }
            deleteClusters(currentDeployment2);
            deleteMgmtService(currentDeployment2);
            deleteCurrentHosts(currentDeployment2);
            deleteManagerSettings(currentDeployment2);
            deletePeers(currentDeployment2);

            // Flush the statements to the database
            cmfEM.flush();
        }

        updateHosts(requestedDeployment2);
        updateManagementService(requestedDeployment2);
        updatePeers(requestedDeployment2);
        updateClusters(requestedDeployment2);
        updateManagerSettings(requestedDeployment2);
        updateAllHostsConfig(requestedDeployment2);
        if (ApiVersionContext.getVersion() >= 7) {
            updateHostTemplates(requestedDeployment2);
        }
        updateUsers(currentDeployment2, requestedDeployment2, deleteCurrentDeployment);

        return getDeployment(DataView.EXPORT);
    }

    /**
     * Throws IllegalStateException for a null or empty list, or at the first principal with no
     * stored credential. A single principal returns getKeytab's array without merging; several are
     * merged by GenerateCredentialsCommand.mergeKeytabs, whose IOException or InterruptedException
     * is wrapped in IllegalStateException. E.g. [a] returns a's keytab and [a, b] returns one
     * merged keytab.
     */
    @Override @TxReadOnly
    public byte[] retrieveKeytab(ApiPrincipalList principals) {
        if (principals == null || principals.size() == 0) {
            throw new IllegalStateException("No principal list provided");
        }

        // Collect the keytab of every requested principal.
        List<byte[]> keytabs = Lists.newArrayListWithCapacity(principals.size());
        for (String principal: principals) {
            DbCredential cred = cmfEM.findCredentialByPrincipal(principal);
            if (cred == null) {
                throw new IllegalStateException(String.format("Principal %s does not exist.", principal));
            }
            keytabs.add(cred.getKeytab());
        }

        try {
            // The single-keytab case skips mergeKeytabs entirely, so it cannot fail with a merge
            // error.
            if (keytabs.size() == 1) {
                return keytabs.get(0);
            }
            return GenerateCredentialsCommand.mergeKeytabs(keytabs);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Error merging keytabs: ", e);
        }
    }
}
