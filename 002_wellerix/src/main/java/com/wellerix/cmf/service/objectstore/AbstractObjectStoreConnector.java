/*
 * Turns an external object store account into config entries and picks the tag that matches the
 * connector's key distribution policy. Subclasses pass convertAccountProperties a map from output
 * config name to account config key. Each entry that comes back carries three tags: the
 * credentials tag, the account type name and the secure or unsecure mode tag.
 */
package com.wellerix.cmf.service.objectstore;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata.Tags;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

public abstract class AbstractObjectStoreConnector extends AbstractServiceConnector
    implements ObjectStoreConnector {

  public AbstractObjectStoreConnector(DbService service, ServiceHandler handler) {
    super(CONNECTOR_TYPE, service, handler);
  }

  protected final List<EvaluatedConfig> convertAccountProperties(DbExternalAccount account,
      ImmutableMap<String, String> outputConfigNames, ConfigEvaluationContext context) {

    ImmutableList.Builder<EvaluatedConfig> result = ImmutableList.builder();

    // All entries from one call share these tags; for example, an account of type T under the
    // UNSECURE policy gets the credentials tag, T's name and the unsecure mode tag.
    String[] tags = new String[] {
        Tags.CREDENTIALS,
        account.getType().name(),
        getKeyDistributionPolicyTag()
    };
    for (Map.Entry<String, String> entry : outputConfigNames.entrySet()) {
      // The entry value is the account's config key, so an account with no value for that key
      // produces no entry rather than an empty one.
      String configValue = account.getConfigValue(entry.getValue());
      if (configValue != null) {
        result.add(buildAccountConfig(entry.getKey(), configValue, tags));
      }
    }

    return result.build();
  }

  /**
   * Flags the entry as using the credential provider and as concealed.
   */
  protected EvaluatedConfig buildAccountConfig(String name, String value, String... tags) {
    return EvaluatedConfig.builder(name, value)
        .usesCredProv(true)
        .concealed(true)
        .tags(tags)
        .build();
  }

  /**
   * Gets the config tag matching this connector's key distribution policy.
   */
  protected String getKeyDistributionPolicyTag() {
    KeyDistributionPolicy policy = getKeyDistributionPolicy();
    if (policy == null) {
      // Default to the secure mode.
      return Tags.SECURE_MODE;
    }

    switch (policy) {
    case SECURE:
      return Tags.SECURE_MODE;
    case UNSECURE:
      return Tags.UNSECURE_MODE;
    default:
      // Reached only if KeyDistributionPolicy has a constant that is not handled above.
      throw new IllegalStateException("Unknown KeyDistributionPolicy: " + policy);
    }
  }

  @Override
  public DbExternalAccount getAccount() {
    // The no-argument form delegates with a null context.
    return getAccount(null);
  }

}
