/*
 * Plans and runs breakpad dump collection for Impala roles as part of a host stats bundle. The
 * static createWorks picks every catalog server and statestore role and, if the size budget
 * allows, a random share of impalad roles. It then builds one work per role, each with a byte
 * limit carved out of the bundle size. Each work runs the impala script on the agent with
 * breakpad-dump-data arguments. onFinish records the returned archive's path in a JSON map kept in
 * the command context bag under the caller's key, so every work of the command adds to the same
 * map.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.datacollection.GlobalCollectHostStatCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SingleRequestAgentResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractSimpleRoleDiagnosticCmdWork;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the diagnostics collection cmd work that is initiated
 * as part of the Stats Collection that is configured.  This class performs a breakpad
 * data collection from the catalog server and statestore roles and a random subset
 * of impalad roles.
 */
public class ImpalaRoleDiagnosticsCollectionCmdWork extends AbstractSimpleRoleDiagnosticCmdWork {
  public static final Logger LOG = LoggerFactory.getLogger(ImpalaRoleDiagnosticsCollectionCmdWork.class);

  // max breakpad size per impalad host in bytes.  default 4 MB
  public static final String IMPALA_BREAKPAD_MAX_DUMP_SIZE_PER_HOST_KEY =
          "com.config.impala.maxBreakpadDumpSizePerHost";
  /**
   * Read once at class load from a system property. createWorks also divides the breakpad budget
   * by it to get a host count.
   */
  public static final Long IMPALA_BREAKPAD_MAX_DUMP_SIZE_PER_HOST =
          Long.getLong(IMPALA_BREAKPAD_MAX_DUMP_SIZE_PER_HOST_KEY, 4 * 1024 * 1024L);

  public static final String IMPALA_ENABLE_BREAKPAD_DUMP_COLLECTION_KEY =
      "com.config.impala.enableBreakpadDumpCollection";
  /**
   * True when the property is unset. When it is set, Boolean.getBoolean yields true only for the
   * text "true" in any letter case, so any other value turns collection off.
   */
  public static final Boolean IMPALA_ENABLE_BREAKPAD_DUMP_COLLECTION =
      System.getProperty(IMPALA_ENABLE_BREAKPAD_DUMP_COLLECTION_KEY) == null
          ? true
          : Boolean.getBoolean(IMPALA_ENABLE_BREAKPAD_DUMP_COLLECTION_KEY);

  // Breakpad share in stats bundle
  public static final String IMPALA_BREAKPAD_DUMP_SHARE_KEY =
      "com.config.impala.breakpadDumpShare";
  /**
   * Fraction of the bundle size reserved for breakpad dumps, 0.10 when unset. A set value that is
   * not a number makes Double.parseDouble throw during class initialization.
   */
  public static final Double IMPALA_BREAKPAD_DUMP_SHARE =
      System.getProperty(IMPALA_BREAKPAD_DUMP_SHARE_KEY) == null
          ? 0.10
          : Double.parseDouble(System.getProperty(IMPALA_BREAKPAD_DUMP_SHARE_KEY));

  private static final String NAME = "ImpalaRoleDiagnosticsCollection";
  private static final boolean FETCH_REQUIRED = false;

  private final GlobalCollectHostStatCmdArgs args;
  private final String diagnosticsFilesKey;
  /**
   * Byte limit passed to the agent script for this role. createWorks computes it as the breakpad
   * budget divided by the number of chosen roles.
   */
  private final long maxSize;
  private final String roleName;
  private final String roleType;

  /**
   * Private, so the instances built in this class come from createWorks, one per chosen role.
   */
  private ImpalaRoleDiagnosticsCollectionCmdWork(
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("serviceType") String serviceType,
      @JsonProperty("roleName") String roleName,
      @JsonProperty("roleType") String roleType,
      @JsonProperty("diagnosticsFilesKey") String diagnosticsFilesKey,
      @JsonProperty("args") GlobalCollectHostStatCmdArgs args,
      @JsonProperty("maxSize") long maxSizePerHost) {
    super(roleId, serviceType, roleName, FETCH_REQUIRED);
    this.roleName = roleName;
    this.roleType = roleType;
    this.args = args;
    this.diagnosticsFilesKey = diagnosticsFilesKey;
    this.maxSize = maxSizePerHost;
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    Preconditions.checkNotNull(output);
    Preconditions.checkState(output instanceof SingleRequestAgentResultFetcherWorkOutput);
    Preconditions.checkNotNull(ctx);

    SingleRequestAgentResultFetcherWorkOutput workOutput =
        (SingleRequestAgentResultFetcherWorkOutput) output;
    try {
      // A failed run stores nothing, but the finally block still expires the fetcher entry.
      if (output.getType() != WorkOutputType.SUCCESS) {
        // Ignore errors
        return;
      }

      // We're expecting a file to have been produced, but if there is no content
      // do nothing.
      if (workOutput.getFile() == null) {
        return;
      }

      DbCommand command = ctx.getCmfEM().findCommand(ctx.getCommandId());

      // Retrieve the fileName->fullPath mapping out of the context
      Map<String, String> resultFiles = null;
      // The bag may already hold entries from other works of the same command that share
      // diagnosticsFilesKey. They are parsed and kept, so the put below merges into the map rather
      // than replacing it.
      String bag = ctx.getFromBag(diagnosticsFilesKey);
      if (StringUtils.isNotEmpty(bag)) {
        resultFiles = JsonUtil2.jsonStringToMap(bag);
      } else {
        resultFiles = Maps.newHashMap();
      }

      // The key is the download name built below and the value is the local archive path. A second
      // result with the same name overwrites the earlier path.
      resultFiles.put(getFilenameForUserDownload(command), workOutput.getFile().getAbsolutePath());

      // Update the ctx
      ctx.putIntoBag(diagnosticsFilesKey, JsonUtil2.mapToJsonString(resultFiles));
    } finally {
      // Runs on every exit path, including both early returns, so the fetched result for this
      // command is expired whatever the outcome.
      ctx.getServiceDataProvider().getAgentResultFetcher().expire(ctx.getCommandId(), workOutput.getFetcherKey());
    }
  }

  @Override
  protected String getFilenameForUserDownload(DbCommand command) {
    Preconditions.checkNotNull(command);
    // For example, a role named impalad-1 with id 42 gives
    // ImpalaRoleDiagnosticsCollection-impalad-1-42.tgz. The command is null-checked but not
    // otherwise used.
    return String.format("%s-%s-%d.tgz", getName(), roleName, getRoleId());
  }

  @Override
  protected String getContentTypeForUserDownload() {
    return "application/x-gzip";
  }

  @Override
  protected String getAgentDownloadUrlSuffix() {
    return "diagnostics_linked_data";
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    // The message key becomes message.command.ImpalaRoleDiagnosticsCollection.name, with the role
    // type and role id as its two arguments.
    return MessageWithArgs.of(String.format("message.command.%s.name", getName()),
        new String[] { roleType, getRoleId().toString() });
  }

  @Override
  protected String getName() {
    return String.format("%s", NAME);
  }

  @Override
  protected String getProgram() {
    return "impala/impala.sh";
  }

  @Override
  protected ImmutableList<String> getArguments(CmdWorkCtx ctx, DbRole role) {
    Preconditions.checkNotNull(ctx);
    Preconditions.checkNotNull(role);
    // Positional order is mode, end time in epoch millis, role type, then byte limit. The start
    // time is appended only when one was given, so it stays last and optional.
    ImmutableList.Builder<String> arguments =
        ImmutableList.<String>builder().add("breakpad-dump-data").add("" + args.getEndTime().getMillis())
            .add(role.getRoleType()).add("" + maxSize);
    if (args.getStartTime() != null) {
      arguments.add("" + args.getStartTime().getMillis());
    }
    return arguments.build();
  }

  @Override
  protected byte[] getConfigurationData(CmdWorkCtx ctx, DbRole role) {
    // The registry's handler for the role is cast to AbstractDaemonRoleHandler. Its generated
    // configuration for the role is returned as the configuration data.
    AbstractDaemonRoleHandler rh = (AbstractDaemonRoleHandler) ctx.getServiceDataProvider()
        .getServiceHandlerRegistry().getRoleHandler(role);
    Map<String, Object> configData = rh.prepareConfiguration(role);
    return rh.generateConfiguration(role, configData);
  }

  @Override
  protected Map<String, String> getEnvironment(CmdWorkCtx ctx, DbRole role) {
    AbstractDaemonRoleHandler rh = (AbstractDaemonRoleHandler) ctx.getServiceDataProvider()
        .getServiceHandlerRegistry().getRoleHandler(role);
    Map<String, String> env = Maps.newHashMap();
    // The map starts empty and gets only the Kerberos environment entries added by the helper.
    HadoopCommonHelpers.addKerberosEnvironments(rh, role, env);
    return env;
  }

  /**
   * Checks the arguments and determines whether or not work should be created
   *
   * @param diagnosticsFilesKey  the key to store results under in the CmdWorkCtx
   * @param args                 the user provided arguments
   * @return                     returns the list of work
   */
  public static List<CmdWork> createWorks(String diagnosticsFilesKey, GlobalCollectHostStatCmdArgs args) {
    List<CmdWork> impalaCmdWorks = Lists.<CmdWork>newArrayList();

    // If collection is turned off or no Impala service has a supported version, the method returns
    // an empty list and creates no work.
    if (!IMPALA_ENABLE_BREAKPAD_DUMP_COLLECTION) return impalaCmdWorks;

    List<DbService> services = findSupportedImpalaServices();
    if (services.size() < 1) return impalaCmdWorks;

    // Impalads are kept apart from catalog server and statestore roles. All of the latter are
    // always included, while impalads only fill the host slots that remain.
    List<DbRole> impaladRoles = getFilteredRoles(services, args.getRoles(),
            ImpalaServiceHandler.RoleNames.IMPALAD.name());
    List<DbRole> otherRoles = getFilteredRoles(services, args.getRoles(),
            ImpalaServiceHandler.RoleNames.CATALOGSERVER.name());
    otherRoles.addAll(getFilteredRoles(services, args.getRoles(),
            ImpalaServiceHandler.RoleNames.STATESTORE.name()));
    if (otherRoles.size() + impaladRoles.size() < 1) return impalaCmdWorks;
    // For example, a 200 MB bundle (209715200 bytes) times 0.10 gives 20971520 bytes. Divided by
    // the 4 MB default (4194304), that gives 5 host slots, which the next step caps at the number
    // of candidate roles.
    long breakpadDumpSize = (long) (IMPALA_BREAKPAD_DUMP_SHARE * args.getBundleSizeBytes());
    long maxSizePerHost = IMPALA_BREAKPAD_MAX_DUMP_SIZE_PER_HOST;
    long maxHosts = Math.round(breakpadDumpSize / maxSizePerHost);
    maxHosts = Math.min(maxHosts, otherRoles.size() + impaladRoles.size());

    List<DbRole> rolesToProcess = Lists.newArrayList(otherRoles);
    // With 2 other roles and 5 slots, 3 random impalads are added. Because maxHosts never exceeds
    // the total number of candidates, the requested subset never exceeds the impalad count. When
    // there are fewer slots than other roles, no impalad is added, but every other role is still
    // kept.
    if (maxHosts > rolesToProcess.size()) {
      rolesToProcess.addAll(getRandomSubset(impaladRoles, maxHosts - rolesToProcess.size()));
    }
    if (rolesToProcess.size() < 1) return impalaCmdWorks;

    // recalculate maxSizePerHost according to actual hosts
    maxSizePerHost = breakpadDumpSize / rolesToProcess.size();
    // add work for each host
    for (DbRole role : rolesToProcess) {
      impalaCmdWorks.add(new ImpalaRoleDiagnosticsCollectionCmdWork(role.getId(), role.getService().getServiceType(),
              role.getName(), role.getRoleType(), diagnosticsFilesKey, args, maxSizePerHost));
    }

    return impalaCmdWorks;
  }

  /**
   * Shuffles a copy so the caller's list order is untouched, then returns the first subsetSize
   * roles as a view of that copy. The caller must pass a size no larger than the list.
   */
  private static List<DbRole> getRandomSubset(List<DbRole> impaladRoles, long subsetSize) {
    List<DbRole> copyOfRoles = Lists.newArrayList(impaladRoles);
    Collections.shuffle(copyOfRoles);
    return copyOfRoles.subList(0, (int) subsetSize);
  }

  /**
   * Gathers roles of one type across all given services. A null or empty allowed list means no
   * filtering; otherwise only roles whose name appears in that list are kept.
   */
  private static List<DbRole> getFilteredRoles(List<DbService> services, List<String> allowedRoles, String roleType) {
    List<DbRole> roles = Lists.<DbRole>newArrayList();
    for (DbService s : services) {
      roles.addAll(s.getRolesWithType(roleType));
    }

    // Filter out unrequested roles, if necessary
    if (allowedRoles != null && !allowedRoles.isEmpty()) {
      List<DbRole> ret = Lists.newArrayList();
      Set<String> keep = Sets.newHashSet(allowedRoles);
      for (DbRole r : roles) {
        if (keep.contains(r.getName())) {
          ret.add(r);
        }
      }
      return ret;
    }
    return roles;
  }

  /**
   * Uses the current CmfEntityManager. Only IMPALA services at version CDH5_8_0 or later are
   * returned, so older services get no breakpad work.
   */
  private static List<DbService> findSupportedImpalaServices() {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    List<DbService> services = cmfEM.findServicesByType("IMPALA");
    List<DbService> supportedServices = Lists.newArrayList();
    for (DbService s : services) {
      if (s.getServiceVersion().atLeast(CdhReleases.CDH5_8_0)) {
        supportedServices.add(s);
      }
    }
    return supportedServices;
  }

  @VisibleForTesting
  long getMaxSize() {
    return this.maxSize;
  }
}
