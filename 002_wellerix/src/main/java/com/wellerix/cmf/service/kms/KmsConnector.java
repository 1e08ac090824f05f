/*
 * Connector contract exposing a KMS service's URI; CONNECTOR_TYPE is the type key created from
 * this interface's class.
 */
package com.wellerix.cmf.service.kms;

import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;

import java.net.URI;

public interface KmsConnector extends ServiceConnector {

  ServiceConnectorType<KmsConnector> CONNECTOR_TYPE = ServiceConnectorType
      .create(KmsConnector.class);

  URI getUri();
}
