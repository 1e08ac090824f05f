/*
 * Checks a Flume agent configuration paragraph. Once the inherited paragraph checks pass, the text
 * is loaded as Java properties and parsed into a FlumeConfiguration through a small cache.
 * validate then walks each agent named in the properties. It passes the agent's source, channel,
 * sink and sink group maps through addComponentConfigurationErrors, and then the file-wide errors,
 * into addConfigurationErrors. One shared set there makes each distinct parser error become
 * exactly one Validation, whose text and severity validationForFlumeConfigurationError builds.
 * When the parser recorded nothing, the result is a single CHECK.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.flume.FlumeConfigurationParser;
import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.flume.conf.ComponentConfiguration;
import org.apache.flume.conf.FlumeConfiguration;
import org.apache.flume.conf.FlumeConfigurationError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlumeConfParamSpec extends ParagraphParamSpec {
  private static final Logger LOG =
      LoggerFactory.getLogger(FlumeConfParamSpec.class);

  @VisibleForTesting
  static final int CACHE_SIZE = 5;

  /**
   * Holds at most CACHE_SIZE parsed configurations, keyed by the loaded Properties. Properties
   * compares by its entries, so revalidating identical text reuses the earlier parse instead of
   * running the parser again.
   */
  @VisibleForTesting
  LoadingCache<Properties, FlumeConfiguration> cache =
      CacheBuilder.newBuilder()
          .maximumSize(CACHE_SIZE)
          .recordStats()
          .build(new CacheLoader<Properties, FlumeConfiguration>() {
            @Override
            public FlumeConfiguration load(Properties properties) {
              return FlumeConfigurationParser.parseConfiguration(properties);
            }
          });

  public FlumeConfParamSpec(Builder<?> builder) {
    super(builder);
  }

  public static Builder<?> builder() {
    return new Builder();
  }

  public static class Builder<S extends Builder<S>> extends ParagraphParamSpec.Builder<S> {
    @Override
    public FlumeConfParamSpec build() {
      return new FlumeConfParamSpec(this);
    }
  }
  /**
   * In addition to the super class's validations, we do some custom
   * validations here involving the deployed Flume agents.
   */
  @Override
  protected Collection<Validation> validate(
      ServiceHandlerRegistry serviceHandlerRegistry,
      ValidationContext context,
      Object value) {
    Collection<Validation>  superValidations =
        super.validate(serviceHandlerRegistry, context, value);

    // Only validate if the OK validation is set.
    for (Validation superValidation : superValidations) {
      // Any non-CHECK result from the paragraph checks is returned unchanged, so Flume parsing
      // runs only on text that passed them. An empty inherited result also gets past this loop.
      if (superValidation.getState() != Validation.ValidationState.CHECK) {
        return superValidations;
      }
    }

    // If there is no value, we have nothing to validate
    if (value == null) {
      // A null value returns the inherited results without any parsing.
      return superValidations;
    }

    List<Validation> ret = Lists.newArrayList();

    Properties properties;
    FlumeConfiguration config;
    try {
      // Load the flume.conf.
      properties = new Properties();
      // The value is cast to String, so any other type throws ClassCastException here. Each
      // key=value line becomes one entry.
      properties.load(new StringReader((String)value));

      config = null;
    } catch (IOException e) {
      // Reading from an in-memory StringReader is not expected to fail. If it does, only a warning
      // is returned, carrying the exception message.
      LOG.error("Unexpected IOException", e);
      ret.add(
          Validation.warning(context, MessageWithArgs.of("error.rules.exception", e.getMessage())));
      return ret;
    } catch (IllegalArgumentException e) {
      // The properties failed the syntactic well-formedness tests
      ret.add(
        Validation.error(context, MessageWithArgs.of("error.rules.exception", e.getMessage())));
      // Properties.load throws IllegalArgumentException for a malformed unicode escape. That
      // counts as an error, because the text itself is bad.
      return ret;
    }

    try {
      // A failure inside the cache loader surfaces as ExecutionException. It is reported as a
      // warning, not an error.
      config = cache.get(properties);
    } catch (ExecutionException e) {
      LOG.error("Unexpected ExecutionException", e);
      ret.add(
        Validation.warning(context, MessageWithArgs.of("error.rules.exception", e.getMessage())));
      return ret;
    }

    // After the agents, the file-wide errors are added with no agent and no component, so their
    // only possible prefix is "Component <name>: ". Any of them already reported under a component
    // are skipped.
    if (config != null) {
      // Errors shared by several components are reported only once.
      Set<FlumeConfigurationError> alreadyAdded = Sets.newHashSet();

      // Agent names come from the raw properties. An agent for which the parsed config has no
      // entry returns null below and is skipped.
      for (String agentName :
           FlumeConfigurationParser.getAgentNamesFromProperties(properties)) {
        FlumeConfiguration.AgentConfiguration agentConfiguration =
            config.getConfigurationFor(agentName);

        if (agentConfiguration != null) {
          addComponentConfigurationErrors(context, ret,
              agentConfiguration.getSourceConfigMap(), alreadyAdded, agentName,
              "Source");

          addComponentConfigurationErrors(context, ret,
              agentConfiguration.getChannelConfigMap(), alreadyAdded, agentName,
              "Channel");

          addComponentConfigurationErrors(context, ret,
              agentConfiguration.getSinkConfigMap(), alreadyAdded, agentName,
              "Sink");

          addComponentConfigurationErrors(context, ret,
              agentConfiguration.getSinkGroupConfigMap(), alreadyAdded,
              agentName, "Group");
        }
      }

      // Also, check if there were any Flume.conf-wide errors.
      addConfigurationErrors(context, ret, config.getConfigurationErrors(),
          alreadyAdded, null, "Component", null);
    }

    if (ret.isEmpty()) {
      ret.add(Validation.check(context));
    }

    return ret;
  }

  private void addComponentConfigurationErrors(
      ValidationContext context,
      List<Validation> validations,
      Map<String, ComponentConfiguration> componentConfigurations,
      Set<FlumeConfigurationError> alreadyAdded,
      String agentName,
      String componentCategory) {
    // Every component in the map has its own error list reported under the given category, such as
    // "Source".
    for (ComponentConfiguration component : componentConfigurations.values()) {
      addConfigurationErrors(context, validations, component.getErrors(),
          alreadyAdded, agentName, componentCategory, component);
    }
  }


  private void addConfigurationErrors(
      ValidationContext context,
      List<Validation> validations,
      Collection<FlumeConfigurationError> flumeErrors,
      Set<FlumeConfigurationError> alreadyAdded,
      String agentName,
      String componentCategory,
      ComponentConfiguration forComponent
  ) {
    for (FlumeConfigurationError error : flumeErrors) {
      // Membership uses the set's equality on FlumeConfigurationError. An error appearing under
      // several components, or under a component and again file-wide, is reported once, at its
      // first occurrence in agent order.
      if (!alreadyAdded.contains(error)) {
        validations.add(validationForFlumeConfigurationError(
            context, error, agentName, componentCategory, forComponent));
        alreadyAdded.add(error);
      }
    }
  }

  private Validation validationForFlumeConfigurationError(
      ValidationContext context,
      FlumeConfigurationError error,
      String agentName,
      String componentCategory,
      ComponentConfiguration forComponent) {
    StringBuilder message = new StringBuilder();
    if (agentName != null) {
      // Example: agent "a1" gives the humanized agent role name followed by " a1: ".
      message.append(String.format("%s %s: ",
          Humanize.humanizeRoleType(FlumeServiceHandler.RoleNames.AGENT.name()), agentName));
    }

    if (forComponent != null) {
      // Example: a source "r1" of type "netcat" adds "Source (netcat) r1: ".
      message.append(String.format("%s (%s) %s: ",
          componentCategory, forComponent.getType(),
          forComponent.getComponentName()));
    }

    // The error's own component name is added when it is non-empty and either no component was
    // given or it equals that component's name.
    if (!error.getComponentName().isEmpty() &&
        (forComponent == null ||
            forComponent.getComponentName().equals(error.getComponentName()))) {
      message.append(String.format("%s %s: ",
          componentCategory,
          error.getComponentName()));
    }

    // The error type's text always follows the prefixes. The key is then quoted when present, e.g.
    // a1 with port key gives "...: <error text> (\"a1.sources.r1.port\")".
    message.append(error.getErrorType().getError());
    if (!error.getKey().isEmpty()) {
      message.append(String.format(" (\"%s\")",
          error.getKey()));
    }

    // Parser errors map to error validations and parser warnings to warnings, all under the same
    // message key.
    switch (error.getErrorOrWarning()) {
      case ERROR:
        return Validation.error(context, MessageWithArgs.of("error.rules.exception", message.toString()));
      case WARNING:
        return Validation.warning(context, MessageWithArgs.of("error.rules.exception", message.toString()));
    }

    // Any other value falls through the switch, is logged, and is treated as an error.
    LOG.error("Unexpected error type %s", error);
    return Validation.error(context, MessageWithArgs.of("error.rules.exception", message.toString()));
  }
}
