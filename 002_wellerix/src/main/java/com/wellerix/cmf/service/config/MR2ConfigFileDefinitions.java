/*
 * Builds the evaluator lists that generate the MR2 client's mapred-site.xml, its hadoop-env lines
 * and an event-filter-rules.json file. A static initializer copies the MapReduce mapred-site
 * evaluators and swaps in an MR2 param spec wherever one shares a template name. It then appends
 * the conditional classpath and framework-path evaluators, job-history, ACL, shuffle and
 * encryption settings, SSL-driven shuffle and HTTP policy entries, and finally the XML safety
 * valves. The finished immutable MAPRED_SITE list is wrapped by MAPRED_SITE_XML, which is declared
 * after the static block and so receives the assigned list. isSchemePresentInPath supplies the
 * predicate that decides whether the framework path is emitted as it is or prefixed with the
 * default file system.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnInstallMrFrameworkJarsCommand;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Config file definitions for MR2 clients.
 *
 */
public class MR2ConfigFileDefinitions {

  /**
   * Hadoop Mapreduce client configs
   */
  public static final List<ConfigEvaluator> MAPRED_SITE;
  static {
    // Indexes the MR2 client param specs by template name; if two specs share a name, the later
    // one in MAPREDUCE_CLIENT_PARAMS wins the map entry.
    Map<String, ParamSpec<?>> name2ps = Maps.newHashMap();
    for (ParamSpec<?> ps : MR2Params.MAPREDUCE_CLIENT_PARAMS) {
      name2ps.put(ps.getTemplateName(), ps);
    }
    // Rebuilt in the same order as the base MapReduce list, so a replaced entry keeps the position
    // of the evaluator it replaces.
    List<ConfigEvaluator> mr2evals = Lists.newArrayList();
    for (ConfigEvaluator eval : MapreduceConfigFileDefinitions.MAPRED_SITE) {
      // Only param-spec evaluators can be swapped; conditional, hardcoded and every other kind of
      // evaluator falls through to the unchanged add at the bottom of the loop.
      if (eval instanceof ParamSpecEvaluator) {
        ParamSpec<?> ps = ((ParamSpecEvaluator<?>)eval).getParamSpec();
        // Use the MR2 variant of a ParamSpec if one exists
        ParamSpec<?> mr2ps = name2ps.get(ps.getTemplateName());
        // On a hit the continue skips the add below, so the MR2 evaluator takes the original's
        // place instead of both ending up in the list.
        if (mr2ps != null) {
          mr2evals.add(new ParamSpecEvaluator(mr2ps));
          continue;
        }
      }
      mr2evals.add(eval);
    }

    // When the framework jars are uploaded to HDFS, the application classpath and
    // framework path point to the uploaded framework; otherwise the plain client
    // classpath is emitted.
    mr2evals.addAll(ImmutableList.<ConfigEvaluator> of(
            ConditionalEvaluator.builder()
                    .checkCondition(
                            ConditionalEvaluator.and(
                                    ConditionalEvaluator.serviceVersionInRange(Range.atLeast(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE)),
                                    ConditionalEvaluator.featureEnabled(
                                            ProductState.Feature.YARN_UPLOAD_FRAMEWORK_JARS_TO_HDFS)))
                    .evaluators(
                            new MapReduceApplicationFrameworkPathClassPathEvaluator(
                                    MR2Params.CLIENT_MAPREDUCE_APPLICATION_CLASSPATH),
                            ConditionalEvaluator.builder()
                                    .checkCondition(
                                            isSchemePresentInPath())
                                    .evaluators(
                                            new MapReduceApplicationFrameworkPathClassPathEvaluator(
                                                    MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH))
                                    // Without a known scheme, prefix the path with the default file system
                                    .alternateEvaluators(new CombinedEvaluator(
                                            MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH.getRoleTypesToEmitFor(),
                                            MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH.getPropertyNameMap(),
                                            "%s/%s",
                                            new ConfigEvaluator[] {
                                                    new DefaultFsEvaluator(),
                                                    new MapReduceApplicationFrameworkPathClassPathEvaluator(
                                                            MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH)}))
                                    .build())
                    .alternateEvaluators(new ParamSpecEvaluator(
                            MR2Params.CLIENT_MAPREDUCE_APPLICATION_CLASSPATH))
                    .build(),
            new ParamSpecEvaluator(MR2Params.JOBHISTORY_JHIST_FORMAT),
            new ParamSpecEvaluator(MR2Params.JOBHISTORY_LOADED_JOBS_TASKS_MAX),
            new ParamSpecEvaluator(MR2Params.CLIENT_MAPREDUCE_ADMIN_USER_ENV),
            new ParamSpecEvaluator(YarnParams.NM_MAPRED_SHUFFLE_MAX_CONNECTIONS),
            new ParamSpecEvaluator(MR2Params.MAPREDUCE_REDACTED_JOB_PROPERTIES),
            new ParamSpecEvaluator(MR2Params.MAPREDUCE_JOB_VIEW_ACL),
            new ParamSpecEvaluator(MR2Params.MAPREDUCE_JOB_MODIFY_ACL),
            new ParamSpecEvaluator(MR2Params.MAPREDUCE_CLUSTER_ACLS_ENABLE),
            new ParamSpecEvaluator(MR2Params.MAPRED_ENCRYPTED_INTERMEDIATE_DATA),
            new ParamSpecEvaluator(MR2Params.MAPRED_ENCRYPTED_INTERMEDIATE_DATA_KEY_SIZE_BITS),
            new ParamSpecEvaluator(MR2Params.MAPRED_ENCRYPTED_INTERMEDIATE_DATA_BUFFER_KB),
            ConditionalEvaluator.builder()
                    .checkCondition(ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDPDC7_1))
                    .evaluators(new ParamSpecEvaluator(YarnParams.NM_MAPRED_SHUFFLE_SSL_ENABLED))
                    .alternateEvaluators(ConditionalEvaluator.builder()
                            .checkCondition(HadoopSSLConfigFileDefinitions.hadoopSSLEnabled())
                            .evaluators(HardcodedConfigEvaluator.builder()
                                    .propertyName("mapreduce.shuffle.ssl.enabled")
                                    .value(Boolean.TRUE.toString())
                                    .finalConfig(true)
                                    .build())
                            .roleTypesToEmitFor(ImmutableSet.<Enum<?>>builder()
                                    .addAll(HadoopSSLParams.YARN_SSL_SERVER_ROLES)
                                    .add(YarnServiceHandler.RoleNames.GATEWAY)
                                    .build())
                            .build())
                    .build(),
            ConditionalEvaluator.builder()
                    .checkCondition(HadoopSSLConfigFileDefinitions.hadoopSSLEnabled())
                    .evaluators(new HardcodedConfigEvaluator("mapreduce.jobhistory.http.policy",
                            "HTTPS_ONLY"))
                    .roleTypesToEmitFor(ImmutableSet.<Enum<?>>builder()
                            .addAll(HadoopSSLParams.YARN_SSL_SERVER_ROLES)
                            .add(YarnServiceHandler.RoleNames.GATEWAY)
                            .build())
                    .build()));
    // The safety valves are appended after every generated entry, in this fixed order: job
    // history, service, resource manager, node manager, then client config.
    mr2evals.add(new XMLSafetyValveEvaluator(MR2Params.JOBHISTORY_MAPRED_SAFETY_VALVE));
    mr2evals.add(new XMLSafetyValveEvaluator(YarnParams.SERVICE_MAPRED_SAFETY_VALVE));
    mr2evals.add(new XMLSafetyValveEvaluator(YarnParams.RM_MAPRED_SAFETY_VALVE));
    mr2evals.add(new XMLSafetyValveEvaluator(YarnParams.NM_MAPRED_SAFETY_VALVE));
    mr2evals.add(new XMLSafetyValveEvaluator(MR2Params.MAPREDUCE_CLIENT_CONFIG_SAFETY_VALVE));
    // Frozen into an immutable copy; because this assignment runs in the static block,
    // MAPRED_SITE_XML, initialized later in textual order, is built from the complete list and not
    // from null.
    MAPRED_SITE = ImmutableList.copyOf(mr2evals);
  }

  /**
   * Predicate for the framework-path conditional: it reads the resolved
   * CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH value from the configs evaluated so far and asks
   * YarnInstallMrFrameworkJarsCommand for its scheme.
   */
  public static ConfigEvaluationPredicate isSchemePresentInPath() {
    return (ConfigEvaluationPredicate) (ServiceDataProvider sdp, DbService service, DbRole role, RoleHandler rh, Map<String, Object> configs) -> {
      String mrPathScheme;
      try {
        String mrPath = ConfigEvaluatorHelpers.getParamSpecValue(
            ConfigEvaluationContext.of(sdp, service, configs),
            MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH);
        mrPathScheme = YarnInstallMrFrameworkJarsCommand.getScheme(mrPath);

      } catch (ConfigGenException e) {
        // A failure to read the path is rethrown as an unchecked RuntimeException, so it
        // propagates out of evaluation instead of being treated as a false result.
        throw new RuntimeException(e);
      }
      // True only for a non-empty scheme found in Constants.ALLOWED_FS_SCHEMES; a null or empty
      // scheme, or one outside that set, gives false, and the conditional then emits the default
      // file system value and the path joined through the "%s/%s" format.
      if (StringUtils.isNotEmpty(mrPathScheme) && Constants.ALLOWED_FS_SCHEMES.contains(mrPathScheme)) {
        return true;
      }
      return false;
    };
  }

    /**
     * Hadoop-env configs
     */
    public static final List<ConfigEvaluator> HADOOP_ENV = ImmutableList.of(
            CoreConfigFileDefinitions.HADOOP_CLASSPATH_ENV_EVALUATOR,
            CoreConfigFileDefinitions.HADOOP_ABFS_ENV_EVALUATOR,
            new HardcodedConfigEvaluator("export HADOOP_MAPRED_HOME",
                    "$( ([[ ! '{{CDH_MR2_HOME}}' =~ CDH_MR2_HOME ]] && echo {{CDH_MR2_HOME}} ) || echo ${CDH_MR2_HOME:-/usr/lib/hadoop-mapreduce/}  )"),
            new EnvironmentParamSpecEvaluator(MR2Params.MAPREDUCE_CLIENT_CONFIG_ENV_SAFETY_VALVE, "YARN_OPTS",
                    MR2Params.MAPREDUCE_CLIENT_CONFIG_JAVA_HEAPSIZE, MR2Params.MAPREDUCE_CLIENT_CONFIG_JAVA_OPTS),
            new HardcodedConfigEvaluator("export HADOOP_CLIENT_OPTS", "\"-Djava.net.preferIPv4Stack=true $HADOOP_CLIENT_OPTS\""));

    /**
     * Hadoop config file definitions.
     */
    public static final XMLConfigFileGenerator MAPRED_SITE_XML = new XMLConfigFileGenerator(
            MAPRED_SITE,
            "mapred-site.xml");

    /**
     * Writes the job-history log whitelist param as the text content of event-filter-rules.json.
     */
    public static final ConfigFileGenerator LOG_EVENT_WHITELIST_GENERATOR = new TextConfigFileGenerator(
            new ParamSpecEvaluator(MR2Params.JOBHISTORY_LOG_WHITELIST),
            "event-filter-rules.json");


}
