/*
 * Fills one property with the URI of the service's KmsConnector dependency. This applies to the
 * listed HDFS role types and to all service versions. The context must carry a service. When no
 * connector or no URI is found, an empty list is returned, so the property is left out rather than
 * written blank.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.kms.KmsConnector;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;

import java.net.URI;
import java.util.List;

/**
 * The class that builds the KMS URL to be stored in a property.
 */
public class KmsUrlEvaluator extends AbstractGenericConfigEvaluator {

  /**
   * The role set limits which role types receive the property, and the range map uses the same
   * property name for every service version.
   */
  public KmsUrlEvaluator(String propertyName) {
    super(ImmutableSet.of(
              HdfsServiceHandler.RoleNames.NAMENODE,
              HdfsServiceHandler.RoleNames.DATANODE,
              HdfsServiceHandler.RoleNames.HTTPFS,
              HdfsServiceHandler.RoleNames.NFSGATEWAY,
              HdfsServiceHandler.RoleNames.GATEWAY),
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName));
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    Preconditions.checkNotNull(context.getService(), "Context has no service: " + context);
    KmsConnector kmsConnector =
      ConfigEvaluatorHelpers.getDependencyConnector(
            context.getSdp().getServiceHandlerRegistry(),
            context.getService(),
            KmsConnector.CONNECTOR_TYPE);
    // A missing connector and a connector without a URI both fall through to the empty result.
    if (null != kmsConnector) {
      URI uri = kmsConnector.getUri();
      if (null != uri) {
        return ImmutableList.of(new EvaluatedConfig(propertyName, uri.toString()));
      }
    }
    return ImmutableList.of();
  }
}
