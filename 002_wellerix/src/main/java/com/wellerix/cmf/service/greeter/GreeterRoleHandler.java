/*
 * Serves as the abstract base for greeter roles, each subclass supplying only a role type and one
 * process argument. It registers a no-op role command. prepareConfiguration merges role and
 * service configuration, and that merged map feeds makeProcess, getStatusLinks and makeResources.
 * makeProcess builds a process named "hello" that runs hello/hello.py. It takes user, group,
 * status link, generated config, a TCP listen resource on the configured port, and an environment
 * override. Each role declares three params: a port defaulting to 7070, a string enum and a
 * boolean.
 */
package com.wellerix.cmf.service.greeter;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.server.cmf.log.LogSearcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class GreeterRoleHandler extends AbstractDaemonRoleHandler {

  GreeterRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    addRoleCommands(new NoopRoleCommand(serviceProvider));
  }

  @Override
  public Map<String, Object> prepareConfiguration(DbRole role) {
    // Role-level values are loaded first; the service-level putAll runs after, so a service value
    // replaces a role value under the same key.
    Map<String, Object> props = getConfigSpec().toMap(role.getConfigsMap());
    GreeterServiceHandler gServiceHandler
        = (GreeterServiceHandler) getServiceHandler();
    props.putAll(
        gServiceHandler.getConfigSpec().toMap(role.getService()
            .getServiceConfigsMap()));
    return props;
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // Callers must pass no arguments; the process's only argument comes from the subclass's
    // getArgument().
    Preconditions.checkArgument(arguments.isEmpty());
    Map<String, Object> config = prepareConfiguration(role);
    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser((String) config.get("username"));
    process.setGroup((String) config.get("groupname"));
    process.setProgram("hello/hello.py");
    // The list holds exactly one element, the subclass's argument, for example "Bonjour" for the
    // French role.
    process.setArguments(
        Lists.newArrayList(getArgument()));
    process.setStatusLinks(getStatusLinks(role));
    process.setConfigurationData(generateConfiguration(role, config));
    process.initWithRole(role);
    process.setResources(makeResources(role, config));
    process.setEnvironment(
        CommandHelpers.getJavaHomeOverride(role.getHost()));
    return process;
  }

  @Override
  public Map<String, String> getStatusLinks(DbRole role) {
    Map<String, Object> config = prepareConfiguration(role);
    return ImmutableMap.of("status", String.format("http://%s:%s/",
        role.getHost().getPublicNameIfAvailable(),
        config.get("port")));
  }

  @Override
  protected List<ResourceUnion> addDefaultResources(DbRole role,
      Map<String, Object> configData) {
    // This handler contributes no default resources.
    return Lists.newArrayList(); // No default resources
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role,
      Map<String, Object> configData) {
    List<ResourceUnion> resources = super.makeResources(role, configData);
    // Listens on all IPv4 interfaces. The port comes out of the config map as a Long, which the
    // cast requires, and is narrowed to int for the resource.
    ResourceUnion listenResource = ResourcesUtil.newTcpListenResource("0.0.0.0",
        ((Long) configData.get("port")).intValue());
    resources.add(listenResource);
    return resources;
  }


  @Override
  public String makeProcessName(DbRole role) {
    // Every greeter role uses the same process name, whatever its role type.
    return "hello";
  }

  abstract String getArgument();

  @Override
  public HostResources computeHostResources(DbRole role) {
    // Returned empty: no host resources are computed for greeter roles.
    HostResources hostResources = new HostResources();
    return hostResources;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // A linked set keeps the declaration order port, enum, boolean. The union with the proposed
    // specs is a Guava view.
    Set<ParamSpec<?>> pss = Sets.newLinkedHashSet();
    NumericParamSpec portPS = NumericParamSpec.builder()
        .displayNameKey("Listen port")
        .descriptionKey("desc")
        .templateName("port")
        .defaultValue(7070L)
        .min(0L)
        .max(Long.MAX_VALUE)
        .build();
    pss.add(portPS);

    pss.add(StringEnumParamSpec.builder()
        .displayNameKey("sample_string_enum")
        .descriptionKey("does nothing")
        .templateName("sample_string_enum")
        .defaultValue("B")
        .validValues(ImmutableSet.of("A", "B", "C"))
        .build());

    pss.add(BooleanParamSpec.builder()
        .displayNameKey("sample_boolean")
        .descriptionKey("does nothing")
        .templateName("sample_boolean")
        .defaultValue(true)
        .required(true)
        .build());
    return Sets.union(pss, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // hello.conf is written from the fixed text "7070", not from the configured port value.
    return Sets.union(
        ImmutableSet.of(
            new TextConfigFileGenerator(
                new HardcodedConfigEvaluator("7070"),
                "hello.conf")
        ),
        proposed);
  }

  @Override
  public LogSearcher.LogFileType getLogFileType() {
    // Reports no log file type for greeter roles.
    return LogSearcher.LogFileType.NONE;
  }
}
