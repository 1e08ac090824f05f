/*
 * Produces the topology script setting for JobTracker, NameNode, ResourceManager and YARN gateway
 * roles. A NameNode reads the value from its own configs. Any other role, or a null role, follows
 * the service's dependency chain to a DFS connector and an HDFS connector, then reads the setting
 * from the first NameNode of that HDFS service. An empty or missing value falls back to
 * topology.py under the full config dir for a YARN service, or to the default path otherwise. The
 * result is written with the param spec's config-file formatting.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.GenerateClientConfigsCmdWork;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

/**
 * Evaluates the topology script path. The NameNode uses its own setting; other
 * roles take it from the NameNode of the HDFS dependency, falling back to a
 * default path.
 */
public class TopologyScriptEvaluator extends AbstractGenericConfigEvaluator
    implements ConfigEvaluator {
  /**
   * Only the file name; it is joined to the YARN config dir when a YARN service has no value set.
   */
  static final String DEFAULT_TOPOLOGY_FILE_NAME = "topology.py";
  /**
   * Used for services other than YARN; the {{CMF_CONF_DIR}} token is left unresolved here.
   */
  static final String DEFAULT_TOPOLOGY_FILE_PATH = "{{CMF_CONF_DIR}}/topology.py";

  public TopologyScriptEvaluator() {
    super(ImmutableSet.of(
            MapReduceServiceHandler.RoleNames.JOBTRACKER,
            HdfsServiceHandler.RoleNames.NAMENODE,
            YarnServiceHandler.RoleNames.RESOURCEMANAGER,
            YarnServiceHandler.RoleNames.GATEWAY
        ),
        CommonParamSpecs.TOPOLOGY_SCRIPT_FILE_PROPERTY_NAMES
    );
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(final ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    String propValue = null;

    final DbRole role = context.getRole();
    final DbService service = context.getService();
    final Map<String, Object> configs = context.getConfigs();
    final ServiceDataProvider sdp = context.getSdp();
    final RoleHandler rh = context.getRh();

    // A null role skips this branch and takes the dependency path below.
    if (role != null && HdfsServiceHandler.RoleNames.NAMENODE.name().equals(role.getRoleType())) {
       propValue = CommonParamSpecs.TOPOLOGY_SCRIPT_FILE_NAME.extract(configs);
    } else {
      DfsConnector dfsConnector = DependencyUtils.createDependencyConnectorFromChain(
          service, sdp.getServiceHandlerRegistry(),
          CmfEntityManager.currentCmfEntityManager(),
          DfsConnector.TYPE);
      // A missing DFS connector is an error, while a missing HDFS connector only yields no output.
      // Because the DFS check runs first, a service with no file system dependency fails here.
      if (null == dfsConnector) {
        throw new ConfigGenException(I18n.t("message.missingConnector",
            DfsConnector.TYPE.toString()));
      }

      HdfsConnector hdfsConnector = DependencyUtils.createDependencyConnectorFromChain(
          service, sdp.getServiceHandlerRegistry(),
          CmfEntityManager.currentCmfEntityManager(),
          HdfsConnector.TYPE);
      if (hdfsConnector == null) {
        // No HDFS dependency, so there is nothing to generate.
        return ImmutableList.of();
      }
      // Only the first NameNode returned is consulted; an empty list is an error.
      DbRole nn = Iterables.getFirst(hdfsConnector.getNameNodes(), null);

      if (null == nn) {
        throw new ConfigGenException(I18n.t("message.missingRoleForService",
            HdfsServiceHandler.RoleNames.NAMENODE.name(), hdfsConnector.toString()));
      }
      try {
        // The value is parsed against the HDFS service's version. Parse failures are rethrown as
        // ConfigGenException, so callers see a single exception type.
        propValue =
            CommonParamSpecs.TOPOLOGY_SCRIPT_FILE_NAME.extractFromStringMap(
                nn.getConfigsMap(),
                hdfsConnector.getService().getServiceVersion());
      } catch (ParamParseException e) {
        throw new ConfigGenException(e.getMessage(), e);
      }
    }

    if (Strings.isNullOrEmpty(propValue)) {
      // YARN uses the script in its own full config dir; others use the default path.
      if ("YARN".equals(rh.getServiceHandler().getServiceType())) {
        propValue = GenerateClientConfigsCmdWork.getFullConfDir(rh.getServiceHandler(),
            service) + "/" + DEFAULT_TOPOLOGY_FILE_NAME;
      } else {
        propValue = DEFAULT_TOPOLOGY_FILE_PATH;
      }
    }

    // One entry under the requested property name; the only other outcomes are the empty list when
    // there is no HDFS connector, or an exception.
    return ImmutableList.of(
        new EvaluatedConfig(propertyName,
                    CommonParamSpecs.TOPOLOGY_SCRIPT_FILE_NAME.toConfigFileString(propValue)));
  }

}
