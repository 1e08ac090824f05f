package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.RangeMap;

import java.util.Set;

public class UrlEvaluator extends CombinedEvaluator {

  public static class Builder<S extends Builder<S>> {
    /**
     * Maps release ranges to the property name to emit. The single-name constructor maps the
     * all-versions range to that one name.
     */
    protected RangeMap<Release, String> versionToPropertyName;
    protected ConfigEvaluator hostnameEvaluator;
    protected Set<? extends Enum<?>> roleTypesToEmitFor;
    protected boolean required = false;

    /**
     * Only one of useSslPS, useSslPsId or sslCondition may set this. A second call fails
     * checkState with IllegalStateException.
     */
    protected ConfigEvaluationPredicate sslCondition;
    /**
     * Unlike the SSL condition, the port setters may be called repeatedly, and the last call wins.
     */
    protected ConfigEvaluator portEvaluator;
    protected ConfigEvaluator sslPortEvaluator;

    /**
     * A null path is rendered as an empty string, so such URLs end in a bare slash.
     */
    protected String urlPath;

    private Builder(String propertyName) {
      this(ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName));
    }

    protected Builder(RangeMap<Release, String> versionToPropertyName) {
      this.versionToPropertyName = versionToPropertyName;
    }

    @SuppressWarnings("unchecked")
    public S hostnameEvaluator(ConfigEvaluator hostnameEvaluator) {
      this.hostnameEvaluator = hostnameEvaluator;
      return (S)this;
    }

    @SuppressWarnings("unchecked")
    public S roleTypesToEmitFor(Set<? extends Enum<?>> roleTypesToEmitFor) {
      this.roleTypesToEmitFor = roleTypesToEmitFor;
      return (S)this;
    }

    @SuppressWarnings("unchecked")
    public S required(boolean required) {
      this.required = required;
      return (S)this;
    }

    /**
     * Sets the condition to determine whether communication will happen over HTTP or HTTPS.
     */
    @SuppressWarnings("unchecked")
    public S useSslPS(ParamSpec<Boolean> useSslPS) {
      Preconditions.checkState(this.sslCondition == null);
      // Turns the boolean parameter into a predicate that holds when the parameter evaluates to
      // true.
      this.sslCondition = ConditionalEvaluator.paramEvaluatesToValue(useSslPS, true);
      return (S)this;
    }

    /**
     * Sets the condition to determine whether communication will happen over HTTP or HTTPS.
     */
    @SuppressWarnings("unchecked")
    public S useSslPsId(ConfigLocator locator, ParamSpecId<ParamSpec<Boolean>> useSslPS) {
      Preconditions.checkState(this.sslCondition == null);
      this.sslCondition = ConditionalEvaluator.paramEvaluatesToValue(locator, useSslPS, true);
      return (S)this;
    }

    /**
     * Sets the condition to determine whether communication will happen over HTTP or HTTPS.
     */
    @SuppressWarnings("unchecked")
    public S sslCondition(ConfigEvaluationPredicate sslCondition) {
      Preconditions.checkState(this.sslCondition == null);
      this.sslCondition = sslCondition;
      return (S)this;
    }

    /**
     * Sets the HTTP port number.
     */
    @SuppressWarnings("unchecked")
    public S portPS(PortNumberParamSpec portPS) {
      this.portEvaluator = new ParamSpecEvaluator<Long>(portPS);
      return (S)this;
    }

    /**
     * Sets the HTTP port number.
     */
    @SuppressWarnings("unchecked")
    public S portPsId(ConfigLocator locator, ParamSpecId<ParamSpec<Long>> portPsId) {
      this.portEvaluator = new DynamicParamSpecEvaluator<Long>(locator, portPsId);
      return (S)this;
    }

    /**
     * Sets the HTTP port number.
     */
    @SuppressWarnings("unchecked")
    public S portEvaluator(ConfigEvaluator portEvaluator) {
      this.portEvaluator = portEvaluator;
      return (S)this;
    }

    /**
     * Sets the HTTPS port number.
     */
    @SuppressWarnings("unchecked")
    public S sslPortPS(PortNumberParamSpec sslPortPS) {
      this.sslPortEvaluator = new ParamSpecEvaluator<Long>(sslPortPS);
      return (S)this;
    }

    /**
     * Sets the HTTPS port number.
     */
    @SuppressWarnings("unchecked")
    public S sslPortPsId(ConfigLocator locator, ParamSpecId<ParamSpec<Long>> sslPortPsId) {
      this.sslPortEvaluator = new DynamicParamSpecEvaluator<Long>(locator, sslPortPsId);
      return (S)this;
    }

    /**
     * Sets the HTTPS port number.
     */
    @SuppressWarnings("unchecked")
    public S sslPortEvaluator(ConfigEvaluator sslPortEvaluator) {
      this.sslPortEvaluator = sslPortEvaluator;
      return (S)this;
    }

    @SuppressWarnings("unchecked")
    public S urlPath(String urlPath) {
      this.urlPath = urlPath;
      return (S)this;
    }

    /**
     * Construct the URL evaluator. The URL format: SCHEME://HOSTNAME:PORT/PATH
     */
    public UrlEvaluator build() {
      HardcodedConfigEvaluator httpEval = new HardcodedConfigEvaluator("http");
      HardcodedConfigEvaluator httpsEval = new HardcodedConfigEvaluator("https");

      // schemeEval and portEval computed based on sslCondition
      ConfigEvaluator schemeEval;
      ConfigEvaluator portEval;
      // Without an SSL condition the scheme is fixed to http, and any sslPortEvaluator is ignored.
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
        // With no HTTP port evaluator the URL gets no port segment, even if an HTTPS port
        // evaluator was set.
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
      // The evaluators must be passed in the order of the %s placeholders: scheme, hostname, port,
      // path.
      if (portEval != null) {
        return new UrlEvaluator(roleTypesToEmitFor, versionToPropertyName, "%s://%s:%s/%s",
            required, schemeEval, hostnameEvaluator, portEval, pathEvaluator);
      } else {
        return new UrlEvaluator(roleTypesToEmitFor, versionToPropertyName, "%s://%s/%s",
            required, schemeEval, hostnameEvaluator, pathEvaluator);
      }
    }
  }

  /**
   * Maps the single property name to all service versions, then sets the hostname evaluator on the
   * new builder.
   */
  public static Builder<?> builder(String propertyName, ConfigEvaluator hostnameEvaluator) {
    return new Builder<>(propertyName).hostnameEvaluator(hostnameEvaluator);
  }

  public static Builder<?> builder(RangeMap<Release, String> versionToPropertyName, ConfigEvaluator hostnameEvaluator) {
    return new Builder<>(versionToPropertyName).hostnameEvaluator(hostnameEvaluator);
  }

  /**
   * Protected, so instances come from the builders or from subclasses. The varargs evaluators fill
   * the format placeholders in order.
   */
  protected UrlEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
      RangeMap<Release, String> versionToPropertyName, String formatString, boolean required, ConfigEvaluator... evaluators) {
    super(roleTypesToEmitFor, versionToPropertyName, formatString, required, evaluators);
  }
}
