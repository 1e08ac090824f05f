/*
 * Adds two Hive metastore settings to the file named "gflagfile", taking their values from the
 * hive-site.xml client config of a Hive service the current service depends on. Files with any
 * other name come back as the original object; for gflagfile a copy is always returned, with any
 * found settings appended to its top-level configs.
 */
package com.wellerix.cmf.service.config.transform;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * Manipulates gflagfile to add Hive metastore params required by Kudu,
 * taken from the client configs of a dependent Hive service.
 */
public class KuduGflagsTransform extends ConfigFileReplacingTransform {

  public KuduGflagsTransform() { }

  @Override
  public ConfigFile transformConfigFile(ConfigEvaluationContext ctx,
      ConfigFile original) throws ConfigGenException {
    // Create an editable ConfigFile based on the original.
    SimpleConfigFile modified = new SimpleConfigFile(original);

    // The copy made above is discarded for other files.
    if (!modified.getFilename().equals("gflagfile")) {
      return original;
    }

    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    ConfigHelper cfgHelper = ctx.getSdp().getConfigHelper();

    // Looks up HIVE services the current service depends on, through the current entity manager
    // and the service handler registry.
    List<DbService> dependentServices =
        DependencyUtils.getDependentServicesOfType(cmfEM, ctx.getSdp().getServiceHandlerRegistry(), ctx.getService(), "HIVE");

    // we pick the first HIVE service if there are several
    DbService hive = dependentServices.stream().findFirst().orElse(null);
    // Stays empty when there is no dependent Hive service or its client configs hold no
    // hive-site.xml, so the gflagfile copy comes back without additions.
    List<EvaluatedConfig> evaluatedConfigList = ImmutableList.of();
    if (hive != null) {
      ConfigEvaluationContext context = ConfigEvaluationContext.of(
          ctx.getSdp(), hive, null);
      Map<ConfigFile, ConfigFileGenerator> clientConfigs =
          cfgHelper.getClientConfigs(cmfEM, context);
      for (ConfigFile file : clientConfigs.keySet()) {
        if (file.getFilename().equals("hive-site.xml")) {
          evaluatedConfigList = file.getConfigs();
          break;
        }
      }
    }
    // E.g. hive.metastore.uris with value v becomes hive_metastore_uris=v, and
    // hive.metastore.sasl.enabled becomes hive_metastore_sasl_enabled; other names are skipped.
    for (EvaluatedConfig config : evaluatedConfigList) {
      if (config.getName().equals("hive.metastore.uris")) {
        modified.addConfig(new EvaluatedConfig("hive_metastore_uris",
            config.getValue()));
      } else if (config.getName().equals("hive.metastore.sasl.enabled")) {
        modified.addConfig(new EvaluatedConfig("hive_metastore_sasl_enabled",
            config.getValue()));
      }
    }
    return modified;
  }

}
