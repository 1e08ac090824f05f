package com.wellerix.csd;

import com.wellerix.csd.descriptors.LegacyProvidesDfs;
import com.wellerix.csd.descriptors.LegacyProvidesKms;
import com.wellerix.csd.descriptors.ProvidesConnector;
import com.wellerix.csd.descriptors.ProvidesDfs;
import com.wellerix.csd.descriptors.ProvidesKms;
import com.wellerix.csd.descriptors.ServiceDescriptor;

import javax.annotation.Nullable;

/**
 * Finds the connectors a service descriptor provides, whether they are declared in its list of
 * connectors or through the older dedicated fields.
 */
public class ProvidesConnectorHelper {

  private ProvidesConnectorHelper() {
  }

  /**
   * @return the first connector of the given type in the descriptor's list, or null
   */
  @Nullable
  public static <T extends ProvidesConnector> T getProvidesConnector(
      ServiceDescriptor descriptor, Class<T> type) {
    if (descriptor.getProvidesConnectors() != null) {
      for (ProvidesConnector connector : descriptor.getProvidesConnectors()) {
        if (type.isInstance(connector)) {
          return type.cast(connector);
        }
      }
    }
    return null;
  }

  /**
   * @return the file system the service provides, from its list of connectors or else from the
   *         deprecated field; null when it provides none
   */
  @Nullable
  @SuppressWarnings("deprecation")
  public static LegacyProvidesDfs getProvidesDfs(ServiceDescriptor descriptor) {
    LegacyProvidesDfs dfs = getProvidesConnector(descriptor, ProvidesDfs.class);
    return dfs != null ? dfs : descriptor.getProvidesDfs();
  }

  /**
   * @return the key management server the service provides, from its list of connectors or else
   *         from the deprecated field; null when it provides none
   */
  @Nullable
  @SuppressWarnings("deprecation")
  public static LegacyProvidesKms getProvidesKms(ServiceDescriptor descriptor) {
    LegacyProvidesKms kms = getProvidesConnector(descriptor, ProvidesKms.class);
    return kms != null ? kms : descriptor.getProvidesKms();
  }
}
