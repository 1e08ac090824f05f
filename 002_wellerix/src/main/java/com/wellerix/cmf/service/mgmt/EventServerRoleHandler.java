/*
 * Configures the Event Server management role on top of BaseMgmtRoleHandler. makeProcess passes
 * the single argument "eventserver" to the shared mgmt wrapper, and this class adds
 * EVENTSERVER_JAVA_OPTS to the environment. It also adds its own parameter specs and config files
 * to the sets the base proposes. Its debug port spec becomes the status link, the web UI HTTP and
 * HTTPS port, and the port of the stacks servlet URL. The CM auth file it generates is also
 * reported as non-idempotent.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Role Handler for the Event Server.
 */
public class EventServerRoleHandler extends BaseMgmtRoleHandler {
  private static final Logger LOG =
      LoggerFactory.getLogger(EventServerRoleHandler.class);

  /**
   * Used both to generate the auth file and to flag it as non-idempotent; both places must use the
   * same name or the flag misses the generated file.
   */
  private static final String CM_AUTH_FILE_NAME = "eventserver-cm-auth.conf";

  public EventServerRoleHandler(MgmtServiceHandler mgmtServiceHandler,
      ServiceDataProvider serviceProvider) {
    super(mgmtServiceHandler, serviceProvider);
  }

  @Override
  protected List<String> getArguments() {
    // Becomes the whole process argument list; makeProcess in the base class requires the caller's
    // own list to be empty.
    return ImmutableList.of("eventserver");
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return MgmtServiceHandler.RoleNames.EVENTSERVER;
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(DbRole role,
      Map<String, Object> configData) {

    Map<String, String> m = Maps.newHashMap();

    // Built from the heap size and java opts params plus the heap dump path. The base merges this
    // map after its own entries, so a key repeated here would replace the base value.
    String javaOpts = HadoopCommonHelpers.makeJavaOpts(
        MgmtParams.EVENTSERVER_HEAPSIZE,
        MgmtParams.EVENTSERVER_JAVA_OPTS,
        getHeapDumpFile(role),
        configData,
        this,
        role,
        role.getService(),
        serviceProvider);

    m.put("EVENTSERVER_JAVA_OPTS", javaOpts.toString());

    return m;
  }

  @Override
  protected PortNumberParamSpec getDebugPortParamSpec() {
    // A non-null spec makes the base add a "status" link unless the extracted port is -1, and also
    // serves as the web UI port for both HTTP and HTTPS.
    return MgmtParams.EVENTSERVER_DEBUG_PORT;
  }

  public String getIndexDirectory(DbRole role) {
    try {
      // Reads from the role's raw config map, resolved for the service's version; a parse failure
      // is logged and yields null, so callers must handle null.
      return MgmtParams.EVENTSERVER_INDEX_DIR.extractFromStringMap(
          role.getConfigsMap(),
          role.getService().getServiceVersion());
    } catch (ParamParseException e) {
      LOG.warn("Could not parse Event Server index directory " + role.getName(), e);
      return null;
    }
  }

  @Override
  public NumericParamSpec getHeapSize() {
    return MgmtParams.EVENTSERVER_HEAPSIZE;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecsForMgmtRole(ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union returns a view over both sets, not a copy; proposed already holds the JCEKS
    // password spec added by the base getDaemonParamSpecs.
    return Sets.union(MgmtParams.EVENTSERVER_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    // Four role-specific files: server properties, CM auth properties, log4j properties and the
    // event filter rules JSON.
    cfgs.add(new PropertiesConfigFileGenerator(MgmtConfigFileDefinitions.EVENT_SERVER, "eventserver.conf"));
    cfgs.add(new PropertiesConfigFileGenerator(MgmtConfigFileDefinitions.EVENT_SERVER_CM_AUTH, CM_AUTH_FILE_NAME));
    cfgs.add(new PropertiesConfigFileGenerator(MgmtConfigFileDefinitions.LOG4J_PROPERTIES, "log4j.properties"));
    cfgs.add(new TextConfigFileGenerator(MgmtConfigFileDefinitions.EVENTSERVER_LOG_WHITELIST_EVALUATOR,
      "event-filter-rules.json"));

    return Sets.union(cfgs, proposed);
  }

  @Override
  public boolean requiresInternalUser(DbRole role) {
    return true;
  }

  @Override
  public Set<String> getNonIdempotentConfigFilesForRole(Set<String> proposed, DbRole role) {
    // ImmutableSet.Builder ignores the duplicate if proposed already contains the auth file name.
    return new ImmutableSet.Builder<String>()
        .addAll(proposed)
        .add(CM_AUTH_FILE_NAME)
        .build();
  }

  @Override
  protected Set<String> getSupportedStacksCollectionMethods() {
    // The servlet method works only because the override below supplies the servlet URL evaluator.
    return ImmutableSet.<String>builder()
        .addAll(super.getSupportedStacksCollectionMethods())
        .add("servlet")
        .build();
  }

  @Override
  protected ConfigEvaluator getStacksServletURLConfigEvaluator() {
      // Yields a required URL with path "threads" on this role's host at the debug port.
      return getCMDebugServerStacksServletURLConfigEvaluator();
  }
}
