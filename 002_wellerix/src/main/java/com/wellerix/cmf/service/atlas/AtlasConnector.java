package com.wellerix.cmf.service.atlas;

import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;

/**
 * Simple interface showing that we can connect to atlas.
 */
public interface AtlasConnector extends ServiceConnector {
  /**
   * Type token under which this connector is registered and looked up; it is keyed on the
   * interface class itself.
   */
  final ServiceConnectorType<AtlasConnector> TYPE = ServiceConnectorType
      .create(AtlasConnector.class);
}
