/*
 * Evaluates a URI parameter through the base evaluator. When the spec asks for it and the context
 * allows, the URI's path is rewritten under the cluster's base path prefix. Only absolute paths
 * without a scheme and hdfs URIs are rewritten; every other value passes through unchanged.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.dataContextConnector.DataContextConnectorServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluator for URIParamSpec.
 */
public class URIParamSpecEvaluator extends ParamSpecEvaluator<String> {
  private static Logger LOG = LoggerFactory.getLogger(URIParamSpecEvaluator.class);
  private boolean translateToBaseHdfs;

  public URIParamSpecEvaluator(URIParamSpec paramSpec) {
    super(paramSpec);
    translateToBaseHdfs = paramSpec.isTranslateToBaseHdfs();
  }

  private boolean shouldTranslateUri(URI uri) {
    return (uri.getScheme() == null && uri.getPath().startsWith("/")) ||
           Enums.Scheme.HDFS_SCHEME.toString().equals(uri.getScheme());
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    List<EvaluatedConfig> result = super.evaluateConfig(context, propertyName);
    if (result.isEmpty()) {
      return result;
    }
    // getOnlyElement throws if the base evaluator returned more than one entry.
    EvaluatedConfig config = Iterables.getOnlyElement(result);

    if (translateToBaseHdfs &&
        PathParamSpecEvaluator.shouldTranslateToBaseHdfs(config, context)) {
      String stringValue = config.getValue();
      try {
        URI uri = new URI(stringValue);
        String basePathPrefix = DataContextConnectorServiceHandler.getBasePathPrefix(
            context.getClusterFromScope());

        if (basePathPrefix == null || !shouldTranslateUri(uri)) {
          return result;
        }
        URI modifiedUri = new URI(uri.getScheme(),
            uri.getAuthority(),
            basePathPrefix + uri.getPath(),
            uri.getQuery(),
            uri.getFragment());
        LOG.info("URI has been modified due to cluster type from {} to {}", stringValue,
            modifiedUri.toString());
        return ImmutableList.of(config.newValue(modifiedUri.toString()));
      } catch (URISyntaxException use) {
        throw new ConfigGenException("Couldn't evaluate malformed URI!", use);
      }
    } else {
      return result;
    }
  }
}
