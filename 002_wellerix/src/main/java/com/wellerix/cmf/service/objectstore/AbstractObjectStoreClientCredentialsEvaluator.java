package com.wellerix.cmf.service.objectstore;

import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.config.AbstractGenericConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata.Tags;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * An abstract config evaluator that generates client side object store properties. The code
 * looks up the credentials from the HDFS dependency and transforms them into object store
 * client-specific account properties.
 */
public abstract class AbstractObjectStoreClientCredentialsEvaluator extends AbstractGenericConfigEvaluator {

  /**
   * Keys are HDFS core-site property names and values are the object store client property names
   * they are renamed to; HDFS configs whose name has no key are dropped.
   */
  private final ImmutableMap<String, String> propertyMapping;
  private final DbExternalAccountType accountType;

  public AbstractObjectStoreClientCredentialsEvaluator(
      ImmutableMap<String, String> propertyMapping, DbExternalAccountType accountType) {
    super(null, null);
    this.propertyMapping = propertyMapping;
    this.accountType = accountType;
  }

  @Override
  protected final List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    // No HDFS dependency anywhere in the chain gives an empty list, not an error.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    ConfigHelper cfgHelper = context.getSdp().getConfigHelper();
    DbService hdfs = cfgHelper.getDependencyTypeFromChain(context.getService(), cmfEM, "HDFS");
    if (hdfs != null) {
      // The context is rebuilt around the HDFS service so its client configs are generated as HDFS
      // would generate them.
      Map<ConfigFile, ConfigFileGenerator> clientConfigs = cfgHelper.getClientConfigs(cmfEM,
          ConfigEvaluationContext.of(context.getSdp(), hdfs, null));
      return generateConfigsFromHdfs(clientConfigs);
    }
    return ImmutableList.of();
  }

  /**
   * Generate object store client properties based on the corresponding HDFS client
   * credential properties.
   *
   * @param hdfsClientConfigs HDFS client configuration files
   * @return Object store client-specific configs
   * @throws ConfigGenException When there are HDFS configs that we should transform but
   *         which cannot be.
   */
  @VisibleForTesting
  List<EvaluatedConfig> generateConfigsFromHdfs(
      Map<ConfigFile, ConfigFileGenerator> hdfsClientConfigs) throws ConfigGenException {
    Collection<EvaluatedConfig> credentialConfigs = getCredentialConfigs(hdfsClientConfigs);
    ImmutableList.Builder<EvaluatedConfig> result = ImmutableList.builder();
    for (EvaluatedConfig cfg : credentialConfigs) {
      // The tag filter alone does not decide inclusion; a credential config also needs an entry in
      // the mapping.
      String targetProperty = propertyMapping.get(cfg.getName());
      if (targetProperty != null) {
        // Only the name changes; value, tags and the other flags are copied from the HDFS config
        // before the subclass transforms it.
        EvaluatedConfig targetConfig = cfg.toBuilder()
            .name(targetProperty)
            .build();
        result.add(transformConfig(targetConfig));
      }
    }
    return result.build();
  }

  private Collection<EvaluatedConfig> getCredentialConfigs(
      Map<ConfigFile, ConfigFileGenerator> hdfsClientConfigs) {
    ImmutableList<EvaluatedConfig> coreSiteConfigs = getCoreSiteConfigs(hdfsClientConfigs);
    // Collections2.filter returns a live view, and generateConfigsFromHdfs reads it once, so no
    // copy is made here.
    return Collections2.filter(coreSiteConfigs, new Predicate<EvaluatedConfig>() {
      @Override
      public boolean apply(@Nullable EvaluatedConfig cfg) {
        if (cfg == null) {
          return false;
        }
        // A config must carry both the credentials tag and the tag named after this evaluator's
        // account type, so credentials of other account types are skipped.
        return cfg.hasTag(Tags.CREDENTIALS)
            && cfg.hasTag(accountType.name());
      }
    });
  }

  private ImmutableList<EvaluatedConfig> getCoreSiteConfigs(
      Map<ConfigFile, ConfigFileGenerator> clientConfigs) {
    // The first key with filename core-site.xml wins; if none is present, the result is empty.
    for (ConfigFile file : clientConfigs.keySet()) {
      if ("core-site.xml".equals(file.getFilename())) {
        return file.getConfigs();
      }
    }
    return ImmutableList.of();
  }

  /**
   * Transform HDFS client configuration according to the client-specific configuration
   * properties.
   *
   * @param cfg the HDFS config to transform
   * @return the transformed config
   */
  protected abstract EvaluatedConfig transformConfig(EvaluatedConfig cfg);

}
