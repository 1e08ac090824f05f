/*
 * Produces one comma-separated list of URLs, one per hostname, for a config property. Its Builder
 * reuses the URL builder's scheme, port and path settings but takes a multiHostnameEvaluator in
 * place of a single hostname. At evaluation time the multi-hostname evaluator yields one value per
 * host. For each host, the saved builder is given that host as a fixed hostname and built into an
 * ordinary UrlEvaluator. The URLs these produce are joined with commas into a single
 * EvaluatedConfig.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Lists;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class UrlListEvaluator extends UrlEvaluator {

  @VisibleForTesting
  static final String ELEMENT_SEPARATOR = ",";

  public static class Builder<S extends Builder<S>> extends UrlEvaluator.Builder<S> {

    private ConfigEvaluator multiHostnameEvaluator;

    private Builder(String propertyName) {
      this(ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName));
    }

    private Builder(RangeMap<Release, String> versionToPropertyName) {
      super(versionToPropertyName);
    }

    /**
     * A single hostname is rejected with UnsupportedOperationException, so callers must use
     * multiHostnameEvaluator.
     */
    @Override
    public S hostnameEvaluator(ConfigEvaluator hostnameEvaluator) {
      throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unchecked")
    public S multiHostnameEvaluator(ConfigEvaluator multiHostnameEvaluator) {
      this.multiHostnameEvaluator = multiHostnameEvaluator;
      return (S)this;
    }

    /**
     * Calls super.hostnameEvaluator to get past the throwing override, then super.build() to
     * obtain a plain UrlEvaluator. This changes the builder's hostnameEvaluator field, so each
     * call replaces the host set by the previous one.
     */
    UrlEvaluator buildSingleUrlEvaluator(ConfigEvaluator hostnameEvaluator) {
      super.hostnameEvaluator(hostnameEvaluator);
      return super.build();
    }

    @Override
    public UrlListEvaluator build() {
      HardcodedConfigEvaluator httpEval = new HardcodedConfigEvaluator("http");
      HardcodedConfigEvaluator httpsEval = new HardcodedConfigEvaluator("https");

      // schemeEval and portEval computed based on sslCondition
      ConfigEvaluator schemeEval;
      ConfigEvaluator portEval;
      if (sslCondition == null) {
        schemeEval = httpEval;
        portEval = portEvaluator;
      } else {
        // <sslCondition> ? https : http
        schemeEval = ConditionalEvaluator.builder()
            .checkCondition(sslCondition)
            .evaluators(httpsEval)
            .alternateEvaluators(httpEval)
            .build();
        if (portEvaluator == null) {
          portEval = null;
        } else if (sslPortEvaluator == null) {
          //  If there's no SSL Port property, use the regular port property.
          portEval = portEvaluator;
        } else {
          // <sslCondition> ? HTTPS port : HTTP port.
          portEval = ConditionalEvaluator.builder()
              .checkCondition(sslCondition)
              .evaluators(sslPortEvaluator)
              .alternateEvaluators(portEvaluator)
              .build();
        }
      }

      HardcodedConfigEvaluator pathEvaluator = new HardcodedConfigEvaluator(urlPath == null ? "" : urlPath);
      if (portEval != null) {
        return new UrlListEvaluator(this, roleTypesToEmitFor, versionToPropertyName, "%s://%s:%s/%s",
            required, schemeEval, hostnameEvaluator, portEval, pathEvaluator);
      } else {
        return new UrlListEvaluator(this, roleTypesToEmitFor, versionToPropertyName, "%s://%s/%s",
            required, schemeEval, hostnameEvaluator, pathEvaluator);
      }
    }
  }

  public static Builder<?> builder(String propertyName) {
    return new Builder<>(propertyName);
  }

  public static Builder<?> builder(RangeMap<Release, String> versionToPropertyName) {
    return new Builder<>(versionToPropertyName);
  }

  /**
   * Raw-typed builder kept so that each evaluation can rebuild a single-host UrlEvaluator with the
   * same scheme, ports, path and property names.
   */
  private final Builder evaluatorBuilder;

  private UrlListEvaluator(Builder urlBuilder, Set<? extends Enum<?>> roleTypesToEmitFor,
      RangeMap<Release, String> versionToPropertyName, String formatString,
      boolean required, ConfigEvaluator... evaluators) {
    super(roleTypesToEmitFor, versionToPropertyName, formatString, required, evaluators);
    this.evaluatorBuilder = urlBuilder;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {

    // Evaluates the multi-host evaluator against the context's parts. Each value it returns is
    // treated as one hostname.
    List<EvaluatedConfig> hostnamesAsConfigs = evaluatorBuilder.multiHostnameEvaluator.evaluateConfig(
        context.getSdp(), context.getService(), context.getRole(), context.getRh(),
        context.getConfigs());

    List<EvaluatedConfig> evaluatedUrls = Lists.newArrayList();
    for (EvaluatedConfig ec : hostnamesAsConfigs) {
      ConfigEvaluator currentHostnameEval = new HardcodedConfigEvaluator(ec.getValue());
      UrlEvaluator singleUrlEvaluator = evaluatorBuilder.buildSingleUrlEvaluator(currentHostnameEval);
      evaluatedUrls.addAll(singleUrlEvaluator.evaluateConfig(context, propertyName));
    }

    String urlList = evaluatedUrls.stream()
        .map(EvaluatedConfig::getValue)
        .collect(Collectors.joining(ELEMENT_SEPARATOR));

    // Returns one entry under propertyName, however many hosts were evaluated.
    return ImmutableList.of(new EvaluatedConfig(propertyName, urlList));
  }
}
