package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Injects the default filesystem (fs.defaultFS) config value.
 * If an explicit DFS connector was given, it is used. Otherwise an HDFS
 * service uses its own or a dependency connector, and any other service
 * uses the dependency resolution mechanism.
 *
 * For CORE_SETTINGS services, an empty list is returned if the default
 * filesystem is empty.
 */
public class DefaultFsEvaluator extends AbstractGenericConfigEvaluator {
  /**
   * Null unless set through the connector constructor; when set, it wins over any lookup in
   * evaluateConfig.
   */
  private DfsConnector dfs;

  public DefaultFsEvaluator() {
    super(null, ImmutableRangeMap.of(Constants.SUPPORTED_CDH_RANGE,
        "fs.defaultFS"));
  }

  /**
   * Creates an evaluator that always takes the default filesystem from the
   * given connector.
   *
   * @param dfsConnector The DfsConnector to get the Default filesystem from.
   */
  public DefaultFsEvaluator(DfsConnector dfsConnector) {
    super(null, ImmutableRangeMap.of(Constants.SUPPORTED_CDH_RANGE,
        "fs.defaultFS"));
    this.dfs = dfsConnector;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    ServiceHandlerRegistry shr = context.getSdp().getServiceHandlerRegistry();
    DfsConnector dfsConnector;
    // Lookup order is explicit connector, then an HDFS service's own or dependency connector, then
    // general dependency resolution for every other type.
    if (dfs != null) {
      dfsConnector = dfs;
    } else if (context.getService().getServiceType().equals("HDFS")) {
      dfsConnector = ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(shr,
          context.getService(), DfsConnector.TYPE);
    } else {
      dfsConnector = DependencyUtils.getDfsConnectorForService(
          context.getService(), shr, CmfEntityManager.currentCmfEntityManager());
    }
    // Only CORE_SETTINGS drops an empty default filesystem; other service types still emit the
    // property, even with an empty value.
    if (context.getService().getServiceType().equals("CORE_SETTINGS") &&
        StringUtils.isEmpty(dfsConnector.getDefaultFS())) {
      return ImmutableList.<EvaluatedConfig> of();
    }

    return ImmutableList.of(new EvaluatedConfig(propertyName, dfsConnector
        .getDefaultFS()));
  }
}
