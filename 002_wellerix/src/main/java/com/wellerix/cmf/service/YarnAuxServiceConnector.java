package com.wellerix.cmf.service;

import java.util.List;

/**
 * Implemented by services that have an extension for YARN AuxServices.
 * This allows other services to "deliver" the extension.
 */
public interface YarnAuxServiceConnector extends ServiceConnector {
  /**
   * This is the key other services use to look up this connector type.
   */
  ServiceConnectorType<YarnAuxServiceConnector> CONNECTOR_TYPE =
      ServiceConnectorType.create(YarnAuxServiceConnector.class);

  /**
   * Get the extensions.
   * @return A list of {@link YarnAuxServiceExtension}.
   */
  List<YarnAuxServiceExtension> getExtensions();
}
