/*
 * Rewrites one evaluated path-list config value into a single joined string.
 * AbstractPathListEvaluator.evaluateConfig gets the value from ParamSpecEvaluator and hands the
 * raw string to the subclass's formatPaths. It then joins the resulting strings with the
 * subclass's getSeparator and returns a copy of the config carrying the new value. The three
 * subclasses differ only in formatting: plain paths become file URIs, prefixed paths become the
 * prefix followed by a file URI, or prefixed paths are reduced by
 * PrefixedPathListParamSpec.getPaths.
 */
package com.wellerix.cmf.service.config;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public class PathListEvaluators {

  protected abstract static class AbstractPathListEvaluator<T> 
      extends ParamSpecEvaluator<T> {
    protected AbstractPathListEvaluator(ParamSpec<T> ps) {
      super(ps);
    }

    /**
     * Parses the stored raw value and returns the strings to be joined; a ParamParseException is
     * wrapped by evaluateConfig into a ConfigGenException naming the parameter.
     */
    protected abstract List<String> formatPaths(String dbValue)
        throws ParamParseException;
    
    protected abstract String getSeparator();

    @Override
    public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context, 
        String propertyName) throws ConfigGenException {
      List<EvaluatedConfig> ecs = super.evaluateConfig(context, propertyName);
      // No evaluated value means nothing to format, so the empty list is returned untouched.
      if (ecs.isEmpty()) {
        return ecs;
      }
      // A path list must evaluate to exactly one config; two or more fail here with
      // IllegalStateException.
      Preconditions.checkState(ecs.size() == 1);
      EvaluatedConfig ec = Iterables.getOnlyElement(ecs);
      List<String> formattedPaths;
      try {
        formattedPaths = formatPaths(ec.getValue());
      } catch (ParamParseException e) {
        throw new ConfigGenException(
            String.format("Unable to parse %s value", getParamSpec().getDisplayName()), e);
      }
      String value = Joiner.on(getSeparator())
          .join(formattedPaths);
      return ImmutableList.of(ec.newValue(value));
    }
  }

  public static class PathListFileURIEvaluator
      extends AbstractPathListEvaluator<List<String>> {
    public PathListFileURIEvaluator(PathListParamSpec ps) {
      super(ps);
    }

    private static final Function<String, String> PATH_URI_TRANFORMER = new Function<String, String>() {
        @Override
        public String apply(String path) {
          return "file://" + path;
        }
      };

    @Override
    protected List<String> formatPaths(String dbValue) throws ParamParseException {
      return Lists.transform(
          getParamSpec().parse(dbValue),
          PATH_URI_TRANFORMER);
    }

    @Override
    protected String getSeparator() {
      // The cast holds because the constructor accepts only a PathListParamSpec.
      return ((PathListParamSpec)getParamSpec()).getSeparator();
    }

    /**
     * Formats the specified paths as a list of URIs, referring to local files:
     * {@code /var/process/1234-hive-METASTORE/yarn-conf:/etc/hive/conf } becomes
     * {@code file:///var/process/1234-hive-METASTORE/yarn-conf:file:///etc/hive/conf }
     *
     * @param paths The list of parsed paths
     * @param separator The separator
     * @return The concatenated URIs
     */
    public static String formatURIs(List<String> paths, String separator) {
      // Produces the same output as evaluateConfig's formatting, but callers can use it without an
      // evaluator or config context.
      List<String> uris = Lists.transform(
          paths,
          PATH_URI_TRANFORMER);
      return Joiner.on(separator).join(uris);
    }
  }

  public static class PrefixedPathListFileURIEvaluator
      extends AbstractPathListEvaluator<List<PrefixedPathListParamSpec.PrefixAndPath>> {
    public PrefixedPathListFileURIEvaluator(PrefixedPathListParamSpec ps) {
      super(ps);
    }

    @Override
    protected List<String> formatPaths(String dbValue) throws ParamParseException {
      List<PrefixedPathListParamSpec.PrefixAndPath> pnps =
          getParamSpec().parse(dbValue);
      List<String> uris = Lists.newArrayListWithCapacity(pnps.size());
      for (PrefixedPathListParamSpec.PrefixAndPath pnp : pnps) {
        uris.add(String.format("%sfile://%s", pnp.getPrefix(), pnp.getPath()));
      }
      return uris;
    }

    @Override
    protected String getSeparator() {
      return ((PrefixedPathListParamSpec) getParamSpec()).getSeparator();
    }
  }

  public static class PrefixedPathListPathOnlyEvaluator
      extends AbstractPathListEvaluator<List<PrefixedPathListParamSpec.PrefixAndPath>> {
    public PrefixedPathListPathOnlyEvaluator(PrefixedPathListParamSpec ps) {
      super(ps);
    }

    @Override
    protected List<String> formatPaths(String dbValue) throws ParamParseException {
      return PrefixedPathListParamSpec.getPaths(
          getParamSpec().parse(dbValue));
    }

    @Override
    protected String getSeparator() {
      return ((PrefixedPathListParamSpec) getParamSpec()).getSeparator();
    }
  }
}
