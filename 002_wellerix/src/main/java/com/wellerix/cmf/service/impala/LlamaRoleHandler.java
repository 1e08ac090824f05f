/*
 * Manages the Llama role of an Impala service. It declares its config files, parameter specs,
 * validators and Kerberos principal prefixes. It launches the role through a fixed script with no
 * arguments, passing JVM settings in the LLAMA_AM_SERVER_OPTS environment variable instead. It
 * also reports the host resources the role uses. The constructor rejects service versions outside
 * LLAMA_ALLOWED and registers the LlamaRefresh command for this role.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RelativeValueValidator;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.common.KerberosAuthentication;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Impala Llama role handler.
 *
 */
public class LlamaRoleHandler extends BaseImpalaRoleHandler {

  // Llama logs are named with the following pattern, where the first three
  // fields are provide by CMF.
  private static final String LOG_FILE_FORMAT =
      "llama-cmf-%s-%s-%s.log.out";

  public static final String AUTH_USER_NAME = "impala-llama";

  public static final String KERBEROS_PRINCIPAL_NAME = "llama";

  LlamaRoleHandler(ImpalaServiceHandler serviceHandler,
    ServiceDataProvider sdp) {
    super(serviceHandler, sdp);

    Preconditions.checkArgument(
        ImpalaServiceHandler.LLAMA_ALLOWED.contains(serviceHandler.getVersion()),
        "Llama is not supported");
    // Llama is optional (zero instances allowed). Up to two instances are allowed when the version
    // lies in the closed-open range from CDH5_1_0 up to the unreleased-version constant; any other
    // version allows one.
    this.minInstanceCount = 0;
    this.maxInstanceCount = Range
        .closedOpen(CdhReleases.CDH5_1_0, Constants.SERVICE_CDH_UNRELEASED_VERSION)
        .contains(this.serviceHandler.getVersion()) ? 2 : 1;
    addRoleCommand(new LlamaRefreshCommand(sdp));
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = super.getAdditionalValidators();
    // Adds two checks on the Thrift server thread settings: the maximum must cover the impalad
    // count plus ten, and the maximum must be at least the minimum.
    validators.addAll(ImmutableList.of(
        new LlamaThreadConfigsValidator(),
        new RelativeValueValidator(
            serviceProvider,
            ImpalaParams.LLAMA_AM_SERVER_THRIFT_SERVER_MAX_THREADS,
            RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL,
            ImpalaParams.LLAMA_AM_SERVER_THRIFT_SERVER_MIN_THREADS,
            "llama_thrift_server_min_max_threads_validator")));
    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return ImpalaServiceHandler.RoleNames.LLAMA;
  }

  @Override
  public HostResources computeHostResources(DbRole role) {
    Humanize.humanizeRoleType(getRoleName());

    HostResources hr = new HostResources();
    // The prepared configuration is read once and shared by the port, memory, heap dump and stacks
    // directory steps, so they all see the same values.
    Map<String, Object> props = prepareConfiguration(role);
    computePortResources(hr, role, props);
    hr.addPath(role, getLogDirParamSpec().getDisplayName(),
        getLogDirectory(role));

    // Heap size.
    addMemoryResource(hr, role, props);

    addHeapDumpDirectoryResource(hr, role, props);
    addStacksCollectionDirectoryResource(hr, role, props);

    return hr;
  }

  @Override
  public String getLogFileName(DbRole role) {
    return formatLogName(LOG_FILE_FORMAT, role);
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    return Sets.union(ImpalaParams.LLAMA_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // Llama's own files (site XML, fair scheduler, log4j properties, keytab) are merged with the
    // proposed generators, so inherited files are kept.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(ImpalaConfigFileDefinitions.LLAMA_SITE,
        "llama-site.xml"));
    cfgs.add(new TextConfigFileGenerator(ImpalaConfigFileDefinitions.FAIR_SCHED_XML,
        "fair-scheduler.xml"));
    cfgs.add(new PropertiesConfigFileGenerator(ImpalaConfigFileDefinitions.LLAMA_LOG4J_PROPERTIES,
        "llama-log4j.properties"));
    cfgs.add(new KerberosKeytabGenerator("llama.keytab"));
    return Sets.union(cfgs, proposed);
  }

  @Override
  protected List<String> getArguments(DbRole role) {
    return ImmutableList.of();
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return ImpalaParams.LLAMA_HTTP_PORT;
  }

  @Override
  protected boolean showStatusLink(Map<String, Object> configData) {
    return true;
  }

  @Override
  public List<String> getRefreshableConfigFiles() {
    ImmutableList.Builder<String> b =
        ImmutableList.<String>builder().addAll(super.getRefreshableConfigFiles());
    // The two Llama files can only be refreshed in place when the service version is at least 5;
    // older versions refresh only the inherited list.
    if (serviceHandler.getServiceVersion() >= 5L) {
      b.add("fair-scheduler.xml");
      b.add("llama-site.xml");
    }
    return b.build();
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(
      DbRole role, Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    // Heap size, Java options and the heap dump path all go into one options string, which the
    // launch script reads since it gets no arguments.
    env.put("LLAMA_AM_SERVER_OPTS", HadoopCommonHelpers.makeJavaOpts(
        ImpalaParams.LLAMA_JAVA_HEAPSIZE, ImpalaParams.LLAMA_JAVA_OPTS, getHeapDumpFile(role),
        configData, this, role, role.getService(), serviceProvider));
    HadoopCommonHelpers.addLogEnvironments(
        serviceProvider.getServiceHandlerRegistry(), env, role, ImpalaParams.LLAMA_LOG_DIR,
        configData);
    return env;
  }

  @Override
  public LogSearcher.LogFileType getLogFileType() {
    return LogSearcher.LogFileType.LOG4J;
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    DbProcess p = super.makeProcess(role, arguments);
    // Arguments are cleared after the base process is built, so any arguments passed in are
    // dropped.
    p.setProgram("impala/llama.sh");
    // There are no arguments. It's all controlled by LLAMA_AM_SERVER_OPTS.
    p.setArguments(ImmutableList.<String>of());
    return p;
  }

  /**
   * Adds the resource manager dependency to the inherited client config types.
   */
  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform>
  getTypesForDependencyClientConfigs(DbService service, DbRole role) {
    return ImmutableMap.<ServiceParamSpec, ConfigFilesTransform>builder()
        .putAll(super.getTypesForDependencyClientConfigs(service, role))
        .put(ImpalaParams.YARN_FOR_RM, ConfigFilesTransform.NULL)
        .build();
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion,
      DbRole role) {
    // The HTTP principal prefix is fixed as "HTTP"; the role principal prefix comes from
    // getKerberosPrincipalName for the role.
    return ImmutableMap.of(
        KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP",
        KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, getKerberosPrincipalName(role));
  }

  @Override
  public boolean isJVMBased() {
    return true;
  }
}
