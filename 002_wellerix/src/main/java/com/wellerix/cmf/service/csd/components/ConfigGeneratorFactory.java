package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.config.AbstractAutoTLSConfigEvaluator;
import com.wellerix.cmf.service.config.AuthToLocalEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.ComponentVersionEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.GflagConfigFileGenerator;
import com.wellerix.cmf.service.config.InjectDependentClientConfigEvaluator;
import com.wellerix.cmf.service.config.InterpolatingEvaluator;
import com.wellerix.cmf.service.config.JinjaConfigFileGenerator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PathParamSpecEvaluator;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RawPropertiesEvaluator;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.TLSCipherConfigEvaluator;
import com.wellerix.cmf.service.config.TLSCipherParamSpec;
import com.wellerix.cmf.service.config.TLSProtocolConfigEvaluator;
import com.wellerix.cmf.service.config.TLSProtocolParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.config.URIParamSpecEvaluator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLSafetyValveEvaluator;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.ProvidesConnectorHelper;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.CsdConfigEntryType;
import com.wellerix.csd.descriptors.LegacyProvidesKms;
import com.wellerix.csd.descriptors.generators.ConfigEntry;
import com.wellerix.csd.descriptors.generators.ConfigGenerator;
import com.wellerix.csd.descriptors.generators.KerberosPrincipalConfigEntry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigGeneratorFactory {
  private final StringInterpolator stringInterpolator;

  /**
   * Create a new factory
   */
  @Autowired
  public ConfigGeneratorFactory(StringInterpolator stringInterpolator) {
    this.stringInterpolator = stringInterpolator;
  }

  /**
   * Given a list of config file descriptions from a CSD and a context that
   * defines how to populate them, build and return the corresponding
   * {@link ConfigFileGenerator}s
   *
   * @param generators the cfd config file descriptors
   * @param ctx           the config file context
   * @return the config generators for the list of descriptions in the input.
   */
  public Set<ConfigFileGenerator> buildConfigFileGenerators(
      Collection<ConfigGenerator> generators,
      ConfigFileCtx ctx) {

    ImmutableSet.Builder<ConfigFileGenerator> builder = ImmutableSet.builder();

    // A null collection yields an empty set. Generators that compare equal are kept once.
    if (generators != null) {
      for (ConfigGenerator gen : generators) {
        ConfigFileGenerator generator = buildConfigFileGenerator(gen, ctx);
        builder.add(generator);
      }
    }

    return builder.build();
  }

  /**
   * Given a config file description from a CSD and a context that
   * defines how to populate it, build and return a corresponding
   * {@link ConfigFileGenerator}
   *
   * @param gen the cfd config file descriptor
   * @param ctx    the config file context
   * @return the config generator for the config file description in the input.
   */
  public ConfigFileGenerator buildConfigFileGenerator(
      ConfigGenerator gen,
      ConfigFileCtx ctx) {

    // Insertion-ordered so the format-specific safety-valve evaluators are appended in the same
    // sorted order the params were visited in.
    LinkedHashSet<ParamSpec<String>> safetyValvesToAdd = Sets.newLinkedHashSet();

    // Safety valves are gathered into safetyValvesToAdd by this call and appended afterwards, so
    // they always follow every other evaluator for the file.
    ImmutableList.Builder<GenericConfigEvaluator> builder = buildConfigEvaluators(gen, ctx, safetyValvesToAdd);

    String filename = gen.getFilename();

    // Hadoop XML files wrap safety valves with XMLSafetyValveEvaluator; properties, gflags and
    // Jinja files all use RawPropertiesEvaluator.
    if (gen instanceof ConfigGenerator.PropertiesGenerator) {
      addRawPropertiesEvaluators(safetyValvesToAdd, builder);
      return new PropertiesConfigFileGenerator(builder.build(), filename);
    } else if (gen instanceof ConfigGenerator.HadoopXMLGenerator) {
      for (ParamSpec<String> p : safetyValvesToAdd) {
        builder.add(new XMLSafetyValveEvaluator(p));
      }
      return new XMLConfigFileGenerator(builder.build(), filename);
    } else if (gen instanceof ConfigGenerator.GFlagsGenerator) {
      addRawPropertiesEvaluators(safetyValvesToAdd, builder);
      return new GflagConfigFileGenerator(builder.build(), filename);
    } else if (gen instanceof ConfigGenerator.JinjaGenerator) {
      addRawPropertiesEvaluators(safetyValvesToAdd, builder);
      return new JinjaConfigFileGenerator(
          builder.build(),
          filename,
          ctx.bundleData.getAuxDataFiles().get(((ConfigGenerator.JinjaGenerator) gen).getTemplate()));
    }

    // Reached for any generator subtype not matched above.
    throw new IllegalArgumentException("Unsupported config format: " + gen.toString());
  }

  private void addRawPropertiesEvaluators(
      LinkedHashSet<ParamSpec<String>> safetyValvesToAdd, ImmutableList.Builder<GenericConfigEvaluator> builder) {
    for (ParamSpec<String> p : safetyValvesToAdd) {
      builder.add(new RawPropertiesEvaluator(p));
    }
  }

  /**
   * Given a config file description from a CSD and a context that
   * defines how to populate it, build and return a list of corresponding
   * evaluators. This is useful when unit testing layouts because it is not
   * necessary to deal with straight to file serialization.
   *
   * @param gen the cfd config file descriptor
   * @param ctx    the config file context
   * @return the evaluators for the config file description in the input.
   */
  public List<? extends GenericConfigEvaluator> buildConfigEvaluators(
      ConfigGenerator gen,
      ConfigFileCtx ctx) {

    // Safety valves collected here are discarded, so the returned list never contains safety-valve
    // evaluators.
    LinkedHashSet<ParamSpec<String>> safetyValvesToAdd = Sets.newLinkedHashSet();

    return buildConfigEvaluators(gen, ctx, safetyValvesToAdd).build();
  }

  private ImmutableList.Builder<GenericConfigEvaluator> buildConfigEvaluators(
      ConfigGenerator gen, ConfigFileCtx ctx, LinkedHashSet<ParamSpec<String>> safetyValvesToAdd) {

    Preconditions.checkNotNull(ctx.roleParams);
    Preconditions.checkNotNull(ctx.serviceParams);
    Preconditions.checkNotNull(ctx.safetyValveParamSpecs);

    // Every generator's filename must have an entry in the safety-valve map, even an empty set; a
    // missing key fails here with a NullPointerException.
    Set<ParamSpec<String>> safetyValveParamSpecs = Preconditions.checkNotNull(ctx.safetyValveParamSpecs.get(gen.getFilename()));

    Release serviceVersion = ctx.serviceVersion;
    Set<String> includedParams = gen.getIncludedParams();
    Set<String> excludedParams = gen.getExcludedParams();

    ImmutableList.Builder<GenericConfigEvaluator> builder = ImmutableList.builder();

    LegacyProvidesKms providesKms = ProvidesConnectorHelper.getProvidesKms(ctx.serviceDescriptor);

    if (null != providesKms) {
      String kmsRoleName = providesKms.getRoleName();

      // Inject the HDFS client configs into the KMS role's core-site and hdfs-site files
      if (gen.getFilename().endsWith(CoreConfigFileDefinitions.CORE_SITE_XML.getOutputFileName()) &&
          (null == kmsRoleName || ctx.roleType.equals(kmsRoleName))) {
        builder.add(new InjectDependentClientConfigEvaluator("HDFS", CoreConfigFileDefinitions.CORE_SITE_XML.getOutputFileName()));
      }

      if (gen.getFilename().endsWith("hdfs-site.xml") &&
          (null == kmsRoleName || ctx.roleType.equals(kmsRoleName))) {
        builder.add(new InjectDependentClientConfigEvaluator("HDFS", "hdfs-site.xml"));
      }
    }

    Set<ParamSpec<?>> allParams = createSortedParamsSet(ctx);

    for (ParamSpec<?> p : allParams) {

      // Safety-valve membership is checked before emitParamSpec, so a safety valve is collected
      // even when it has no property name or is excluded by the generator's lists.
      if (safetyValveParamSpecs.contains(p)) {
        // Safety valves are collected here and added by the caller in a format-specific way.
        safetyValvesToAdd.add((ParamSpec<String>) p);
      } else if (emitParamSpec(p, serviceVersion, includedParams, excludedParams)) {
        // Gateway roles get auto-TLS password evaluators for TLS password params
        if (ctx.roleType.equals("GATEWAY") && !Sets.intersection(p.getLabels(), ParamSpecLabel.TLS_PASSWORDS).isEmpty()) {
          builder.add(new AutoTLSPasswordParamSpecEvaluator((ParamSpec)p, false));
        } else if (p.getLabels().contains(ParamSpecLabel.TLS_AUTO)) {
          builder.add(AbstractAutoTLSConfigEvaluator.getConfigEvaluator(p));
        } else if (p.getLabels().contains(ParamSpecLabel.TLS_PROTOCOL)) {
          // Handle TLS/SSL Protocol configs
          Preconditions.checkState(p instanceof TLSProtocolParamSpec);
          Preconditions.checkState(ctx.tlsProtocolFlavor != null);
          TLSProtocolParamSpec tpps = (TLSProtocolParamSpec) p;
          builder.add(new TLSProtocolConfigEvaluator(tpps, ctx.tlsProtocolFlavor, null));
        } else if (p.getLabels().contains(ParamSpecLabel.TLS_CIPHER_SUITE)) {
          // Handle TLS/SSL Cipher Suite configs
          Preconditions.checkState(p instanceof TLSCipherParamSpec);
          Preconditions.checkState(ctx.tlsCipherSuiteFlavor != null);
          TLSCipherParamSpec tcps = (TLSCipherParamSpec) p;
          builder.add(new TLSCipherConfigEvaluator(tcps, ctx.tlsCipherSuiteFlavor, null));
        } else if (p.getLabels().contains(ParamSpecLabel.COMPONENT_VERSION)) {
          // Handle versions
          builder.add(new ComponentVersionEvaluator((StringParamSpec) p));
        } else if (p instanceof PathParamSpec) {
          builder.add(new PathParamSpecEvaluator((PathParamSpec) p));
        } else if (p instanceof URIParamSpec) {
          builder.add(new URIParamSpecEvaluator((URIParamSpec) p));
        } else {
          builder.add(new ParamSpecEvaluator(p));
        }
      }
    }

    // Add any "extra" configs the CSD defines that isn't driven by a parameter
    builder.addAll(getEvaluatorsForAdditionalConfigs(gen.getAdditionalConfigs(), stringInterpolator));

    // Entries for any KerberosPrincipals found should be created
    if (gen.getKerberosPrincipals() != null) {
      for (KerberosPrincipalConfigEntry kpe : gen.getKerberosPrincipals()) {
        builder.add(new CsdPrincipalEvaluator(kpe));
      }
    }

    return builder;
  }

  /**
   * Builds a {@link InterpolatingEvaluator} and AuthToLocalEvaluator if the
   * {@link ConfigGenerator#getAdditionalConfigs()} field is not null and
   * non-empty.
   *
   * @param configEntry the list {@link ConfigEntry}
   * @return a list of generic config evaluator.
   */
  public List<GenericConfigEvaluator> getEvaluatorsForAdditionalConfigs(final List<ConfigEntry> configEntry,
      StringInterpolator stringInterpolator) {

    List<GenericConfigEvaluator> additionalEvaluators = Lists.newArrayList();

    // A null list yields an empty, mutable list rather than null.
    if (configEntry == null) {
      return additionalEvaluators;
    }

    List<ConfigEntry> simpleEntries = Lists.newArrayList();

    ConfigEntry authToLocalEntry = null;
    for (ConfigEntry ce : configEntry) {
      // A missing type is treated as SIMPLE.
      if (ce.getType() == null || ce.getType() == CsdConfigEntryType.SIMPLE) {
        simpleEntries.add(ce);
      } else if (ce.getType() == CsdConfigEntryType.AUTH_TO_LOCAL) {
        // At most one AUTH_TO_LOCAL entry is allowed per list; a second one fails this check.
        // Types other than SIMPLE, null and AUTH_TO_LOCAL are skipped.
        Preconditions.checkState(authToLocalEntry == null);
        authToLocalEntry = ce;
      }
    }

    // All simple entries share one InterpolatingEvaluator, which is listed before the
    // auth-to-local evaluator.
    if (!simpleEntries.isEmpty()) {
      additionalEvaluators.add(new InterpolatingEvaluator(simpleEntries, stringInterpolator));
    }

    if (authToLocalEntry != null) {
      additionalEvaluators.add(new AuthToLocalEvaluator(authToLocalEntry.getKey()));
    }
    return additionalEvaluators;
  }

  /**
   * Sort the param spec sets by the property name. If the properties are empty,
   * sort by the template name.
   *
   * @return sortedSet of ParamSpecs
   */
  @VisibleForTesting
  Set<ParamSpec<?>> createSortedParamsSet(ConfigFileCtx ctx) {

    Preconditions.checkNotNull(ctx);

    // The comparator doubles as the set's equality test: two specs with the same property name for
    // this service version collapse into one entry, and only the first added survives. Role params
    // are added before service params, so on such a clash the role param wins.
    TreeSet<ParamSpec<?>> allParams = Sets.newTreeSet(new Comparator<ParamSpec<?>>() {
      @Override
      public int compare(ParamSpec<?> paramSpec, ParamSpec<?> paramSpec2) {
        String prop1 = paramSpec.getPropertyName(ctx.serviceVersion);
        String prop2 = paramSpec2.getPropertyName(ctx.serviceVersion);
        if (StringUtils.isEmpty(prop1) && StringUtils.isEmpty(prop2)) {
          return paramSpec.getTemplateName().compareTo(paramSpec2.getTemplateName());
        }
        // If only one of the two property names is empty (or null), this still compares them
        // directly; a null prop1 throws here, and an empty one sorts before every named spec.
        return prop1.compareTo(prop2);
      }
    });
    allParams.addAll(ctx.roleParams);
    allParams.addAll(ctx.serviceParams);
    return allParams;
  }

  /**
   * Given the config description for a CSD, return the set of all filenames it
   * contains
   *
   * @param generators the config descriptions for a CSD
   * @return the set of filenames to which the config descriptions produce
   */
  public Set<String> getFilenamesForSafetyValves(Collection<ConfigGenerator> generators) {
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();

    if (generators != null) {
      for (ConfigGenerator gen : generators) {
        builder.add(gen.getFilename());
      }
    }

    return builder.build();
  }

  @VisibleForTesting
  boolean emitParamSpec(ParamSpec<?> p,
      Release serviceVersion, Set<String> includedParams, Set<String> excludedParams) {

    // filter out anything that doesn't have a name
    if (Strings.isNullOrEmpty(p.getPropertyName(serviceVersion))) {
      return false;
    }

    String templateName = p.getTemplateName();

    // check to see if the param spec should be excluded based on the exclusion list
    if (excludedParams != null &&
        excludedParams.contains(templateName)) {
      return false;
    }

    // if there is a list of included params, that list should
    // be consulted
    if (includedParams != null &&
        !includedParams.contains(templateName)) {
      return false;
    }

    return true;
  }
}
