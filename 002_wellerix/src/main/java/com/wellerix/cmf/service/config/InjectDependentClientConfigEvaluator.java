package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * Injects the configs of a dependent client configuration file of a specified name. For example,
 * to inject yarn-site.xml you can specify YARN service type and yarn-site.xml to inject. The caller
 * needs to ensure that the names match up though it is unverified. More sophisticated filtering can
 * be done with code based evaluators if needed.
 */
public class InjectDependentClientConfigEvaluator extends AbstractGenericConfigEvaluator {

  private final String serviceType;
  /**
   * Not final, unlike serviceType, but it is assigned only in the constructor.
   */
  private String sourceFileName;

  /**
   * Constructs a new instance.
   */
  public InjectDependentClientConfigEvaluator(String serviceType, String sourceFileName) {
    super(null, null);
    this.serviceType = serviceType;
    this.sourceFileName = sourceFileName;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName)
      throws ConfigGenException {
    Preconditions.checkNotNull(context.getService());
    ServiceHandlerRegistry shr = context.getSdp().getServiceHandlerRegistry();
    for (DbService service : context.getSdp().getConfigHelper()
        .getDependentServicesOfType(CmfEntityManager.currentCmfEntityManager(), context.getService(), serviceType, false, true)) {
      ServiceHandler sh = shr.get(service);
      Map<ConfigFile, ConfigFileGenerator> clientConfigFiles = sh.getClientConfigHandler().buildClientConfigFiles(
          service);
      for (Map.Entry<ConfigFile, ConfigFileGenerator> entry : clientConfigFiles.entrySet()) {
        // Matching is by filename suffix, so a longer name ending in sourceFileName also matches.
        if (entry.getKey().getFilename().endsWith(sourceFileName)) {
          return entry.getKey().getConfigs();
        }
      }
    }
    // If no dependent service of the type exists, or none has the file, nothing is injected.
    return ImmutableList.of();
  }
}
