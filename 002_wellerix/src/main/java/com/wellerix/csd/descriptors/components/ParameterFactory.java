/*
 * Turns parameter definitions read from a service descriptor into ParamSpec objects, and sets
 * generated first values for string parameters that ask for one. buildParamSpec picks a private
 * overload by the parameter's runtime class. Each overload creates the matching spec builder and
 * fills it through the shared add*Fields helpers, which copy the name, labels, default, bounds and
 * list limits. buildParamSpecsMap and buildParamSpecs apply this to whole collections and skip
 * provided parameters, and the map they return is the input initParams expects. The only instance
 * state is the random generator that initParams draws on.
 */
package com.wellerix.csd.descriptors.components;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.BoundedParamSpecImpl;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecImpl;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.URIListParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.csd.components.ThirdPartyCsdServiceTypes;
import com.wellerix.csd.descriptors.DatabaseDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.parameters.BasicParameter;
import com.wellerix.csd.descriptors.parameters.BooleanParameter;
import com.wellerix.csd.descriptors.parameters.BoundedParameter;
import com.wellerix.csd.descriptors.parameters.DoubleParameter;
import com.wellerix.csd.descriptors.parameters.LongParameter;
import com.wellerix.csd.descriptors.parameters.MemoryParameter;
import com.wellerix.csd.descriptors.parameters.Parameter;
import com.wellerix.csd.descriptors.parameters.PasswordParameter;
import com.wellerix.csd.descriptors.parameters.PathArrayParameter;
import com.wellerix.csd.descriptors.parameters.PathParameter;
import com.wellerix.csd.descriptors.parameters.PortNumberParameter;
import com.wellerix.csd.descriptors.parameters.ProvidedParameter;
import com.wellerix.csd.descriptors.parameters.StringArrayParameter;
import com.wellerix.csd.descriptors.parameters.StringEnumParameter;
import com.wellerix.csd.descriptors.parameters.StringParameter;
import com.wellerix.csd.descriptors.parameters.URIArrayParameter;
import com.wellerix.csd.descriptors.parameters.URIParameter;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.springframework.stereotype.Component;

/**
 * Helper to convert CSD parameter definitions to ParamSpecs.
 */
@Component
public class ParameterFactory {
  /**
   * Source of the random bytes that initParams turns into generated values; no other state is kept
   * between calls.
   */
  private SecureRandom rand = new SecureRandom();

  /** Returns the default authority for the parameters described by the given service descriptor. */
  public static String findDefaultAuthorityForParamSpecs(final ServiceDescriptor serviceDescriptor) {
    // Returns null both when the descriptor has no authorities block and when its declared default
    // is null or empty, so the add*Fields helpers then leave the authority unset.
    if (null != serviceDescriptor.getAuthorities()) {
      String auth = serviceDescriptor.getAuthorities().getDefaultAuthorityForParameters();
      if (!Strings.isNullOrEmpty(auth)) {
        return auth;
      }
    }

    // No default authority declared
    return null;
  }

  /**
   * Build a map from each of the given parameters to its ParamSpec. Provided parameters are
   * skipped.
   *
   * @param defaultAuthority Authority set on the built {@link ParamSpec}s, if not null.
   */
  public Map<BasicParameter<?>, ParamSpec<?>> buildParamSpecsMap(Collection<BasicParameter<?>> parameters,
                                                                 String defaultAuthority) {
    // Guava's map builder fails at build() when two entries have equal keys, so the collection
    // must not hold equal parameters twice; entries keep the input order.
    final ImmutableMap.Builder<BasicParameter<?>, ParamSpec<?>> builder
        = new ImmutableMap.Builder<>();
    // A null collection gives an empty map rather than an error.
    if (parameters != null) {
      for (BasicParameter<?> p : parameters) {
        // Provided parameters never reach buildParamSpec from here, so they get no spec at all.
        if (!(p instanceof ProvidedParameter)) {
          builder.put(p, buildParamSpec(p, defaultAuthority));
        }
      }
    }

    return builder.build();
  }

  /**
   * Build a set of ParamSpecs for the given parameters. Provided parameters are skipped.
   */
  public Set<ParamSpec<?>> buildParamSpecs(Collection<BasicParameter<?>> parameters,
                                           String defaultAuthority) {
    // Equal specs built from different parameters collapse into one element of the set.
    return ImmutableSet.copyOf(buildParamSpecsMap(parameters, defaultAuthority).values());
  }

  /**
   * Build a ParamSpec from a parameter definition.
   *
   * @param defaultAuthority Authority set on the built {@link ParamSpec}, if not null.
   */
  public <T, A extends ParamSpec<T>> A buildParamSpec(BasicParameter<T> parameter,
                                                      String defaultAuthority) {

    // The order of these checks matters. Port and memory parameters are handed to helpers taking
    // LongParameter, the path and URI array types to a helper taking StringArrayParameter, and the
    // path, URI and password types to a helper taking StringParameter, so each subtype is tested
    // before its parent type. Moving the LongParameter check above PortNumberParameter, for
    // example, would build a plain numeric spec for a port.
    if (parameter instanceof BooleanParameter) {
      return (A) buildParamSpec((BooleanParameter) parameter, defaultAuthority);
    } else if (parameter instanceof DoubleParameter) {
      return (A) buildParamSpec((DoubleParameter) parameter, defaultAuthority);
    } else if (parameter instanceof PortNumberParameter) {
      return (A) buildParamSpec((PortNumberParameter) parameter, defaultAuthority);
    } else if (parameter instanceof MemoryParameter) {
      return (A) buildParamSpec((MemoryParameter) parameter, defaultAuthority);
    } else if (parameter instanceof LongParameter) {
      return (A) buildParamSpec((LongParameter) parameter, defaultAuthority);
    } else if (parameter instanceof PathArrayParameter) {
      return (A) buildParamSpec((PathArrayParameter) parameter, defaultAuthority);
    } else if (parameter instanceof URIArrayParameter) {
      return (A) buildParamSpec((URIArrayParameter) parameter, defaultAuthority);
    } else if (parameter instanceof StringArrayParameter) {
      return (A) buildParamSpec((StringArrayParameter) parameter, defaultAuthority);
    } else if (parameter instanceof PathParameter) {
      return (A) buildParamSpec((PathParameter) parameter, defaultAuthority);
    } else if (parameter instanceof URIParameter) {
      return (A) buildParamSpec((URIParameter) parameter, defaultAuthority);
    } else if (parameter instanceof PasswordParameter) {
      return (A) buildParamSpec((PasswordParameter) parameter, defaultAuthority);
    } else if (parameter instanceof StringParameter) {
      return (A) buildParamSpec((StringParameter) parameter, defaultAuthority);
    } else if (parameter instanceof StringEnumParameter) {
      return (A) buildParamSpec((StringEnumParameter) parameter, defaultAuthority);
    } else {
      // Any runtime class not matched above ends here, with that class named in the message.
      throw new IllegalArgumentException("Unrecognised parameter type "
          + parameter.getClass());
    }
  }

  private URIParamSpec buildParamSpec(URIParameter parameter, String defaultAuthority) {
    URIParamSpec.Builder<?> builder = URIParamSpec.builder();
    addCommonStringFields(builder, parameter, defaultAuthority);

    // Allowed schemes keep the builder default when the descriptor lists none.
    if (parameter.getAllowedSchemes() != null) {
      builder.allowedSchemes(parameter.getAllowedSchemes());
    }

    builder.opaque(parameter.isOpaque());

    if (parameter.isTranslateToBaseHdfs()) {
      builder.translateToBaseHdfs();
    }

    builder.authority(defaultAuthority);
    return builder.build();
  }

  /**
   * List form of the URI spec; separator and length limits come from addCommonStringArrayFields,
   * and schemes and opacity are added as for a single URI.
   */
  private URIListParamSpec buildParamSpec(URIArrayParameter parameter, String defaultAuthority) {
    URIListParamSpec.Builder<?> builder = URIListParamSpec.builder();
    addCommonStringArrayFields(builder, parameter, defaultAuthority);
    if (parameter.getAllowedSchemes() != null) {
      builder.allowedSchemes(parameter.getAllowedSchemes());
    }
    builder.opaque(parameter.isOpaque());
    return builder.build();
  }

  /**
   * The enum spec takes its accepted strings straight from the descriptor's valid values.
   */
  private StringEnumParamSpec buildParamSpec(StringEnumParameter parameter, String defaultAuthority) {
    StringEnumParamSpec.Builder<?> builder = StringEnumParamSpec.builder();
    addCommonFields(builder, parameter, defaultAuthority);
    builder.validValues(parameter.getValidValues());
    return builder.build();
  }

  private BooleanParamSpec buildParamSpec(BooleanParameter parameter, String defaultAuthority) {
    BooleanParamSpec.Builder<?> builder = BooleanParamSpec.builder();
    addCommonFields(builder, parameter, defaultAuthority);
    return builder.build();
  }

  /**
   * Reached only for plain long parameters, because buildParamSpec matches port and memory
   * parameters before this type.
   */
  private NumericParamSpec buildParamSpec(LongParameter parameter, String defaultAuthority) {
    NumericParamSpec.Builder<?> builder = NumericParamSpec.builder();
    addCommonBoundedFields(builder, parameter, defaultAuthority);
    addCommonLongFields(builder, parameter, defaultAuthority);
    return builder.build();
  }

  private DoubleParamSpec buildParamSpec(DoubleParameter parameter, String defaultAuthority) {
    DoubleParamSpec.Builder<?> builder = DoubleParamSpec.builder();
    addCommonFields(builder, parameter, defaultAuthority);
    addCommonBoundedFields(builder, parameter, defaultAuthority);
    return builder.build();
  }

  private StringListParamSpec buildParamSpec(StringArrayParameter parameter, String defaultAuthority) {
    StringListParamSpec.Builder<?> builder = StringListParamSpec.builder();
    addCommonStringArrayFields(builder, parameter, defaultAuthority);
    return builder.build();
  }

  private PathListParamSpec buildParamSpec(PathArrayParameter parameter, String defaultAuthority) {
    PathListParamSpec.Builder<?> builder = PathListParamSpec.builder();
    addCommonStringArrayFields(builder, parameter, defaultAuthority);
    // PathTypeMapper.map throws IllegalArgumentException for a path type it does not list.
    builder = builder.pathType(PathTypeMapper.map(parameter.getPathType()));
    if (parameter.getMode() != null) {
      // The mode string is read as octal, so "755" becomes 493 and "0644" becomes 420; a string
      // with digits 8 or 9 throws NumberFormatException.
      builder.mode(Integer.parseInt(parameter.getMode(), 8));
    }
    return builder.build();
  }

  private StringParamSpec buildParamSpec(StringParameter parameter, String defaultAuthority) {
    StringParamSpec.Builder<?> builder = StringParamSpec.builder();
    addCommonStringFields(builder, parameter, defaultAuthority);
    return builder.build();
  }

  private PasswordParamSpec buildParamSpec(PasswordParameter parameter, String defaultAuthority) {
    PasswordParamSpec.Builder<?> builder = PasswordParamSpec.builder();
    addCommonStringFields(builder, parameter, defaultAuthority);

    // handle credential provider compatibility
    final boolean credProviderCompatible =
        parameter.isCredentialProviderCompatible();
    final String altScriptParam = parameter.getAlternateScriptParameterName();
    // The check runs after the common string fields are copied, so a descriptor that sets both
    // flags fails here and no spec is returned.
    if (credProviderCompatible && null != altScriptParam) {
      throw new IllegalArgumentException("isCredentialProviderCompatible and "
          + "getAlternateScriptParameterName are mutually exclusive");
    }
    if(credProviderCompatible) {
      // The credential-provider flag and the alternate script name both apply over
      // SERVICE_ALL_VERSIONS_RANGE, so they do not vary by service version.
      builder.canUseCredentialProvider(Constants.SERVICE_ALL_VERSIONS_RANGE);
    }

    // handle alternate script config name
    if (null != altScriptParam) {
      builder.alternateScriptName(ImmutableRangeMap.of(
          Constants.SERVICE_ALL_VERSIONS_RANGE, altScriptParam));
    }
    return builder.build();
  }

  private PathParamSpec buildParamSpec(PathParameter parameter, String defaultAuthority) {
    PathParamSpec.Builder<?> builder = PathParamSpec.builder();
    addCommonStringFields(builder, parameter, defaultAuthority);
    builder.pathType(PathTypeMapper.map(parameter.getPathType()));
    if (parameter.getMode() != null) {
      // The mode is read as octal, the same as for path arrays.
      builder.mode(Integer.parseInt(parameter.getMode(), 8));
    }

    // This one parameter, matched by the template name of a ThirdPartyCsdServiceTypes constant,
    // always gets translateToBaseHdfs set, whatever the descriptor says; every other path takes
    // the descriptor's own flag.
    if (parameter.getName().equals(ThirdPartyCsdServiceTypes.SPARK2_ON_YARN_EVENT_LOG.getTemplateName())) {
      builder.translateToBaseHdfs(true);
    } else {
      builder.translateToBaseHdfs(parameter.isTranslateToBaseHdfs());
    }

    return builder.build();
  }

  private PortNumberParamSpec buildParamSpec(PortNumberParameter parameter,
                                             String defaultAuthority) {
    // The direction only decides which builder factory is used; all later fields are filled the
    // same way for inbound and outbound ports.
    PortNumberParamSpec.Builder<?> builder = parameter.isOutbound() ?
        PortNumberParamSpec.builderForOutboundPort() :
        PortNumberParamSpec.builderForInboundPort();
    addCommonLongFields(builder, parameter, defaultAuthority);

    // Zero and -1 are enabled only when the descriptor asks for them; otherwise the builder keeps
    // its own defaults for both.
    if (parameter.isZeroAllowed()) {
      builder.allowZero(parameter.isZeroAllowed());
    }

    if (parameter.isNegativeOneAllowed()) {
      builder.allowNegativeOne(parameter.isNegativeOneAllowed());
    }

    return builder.build();
  }

  private MemoryParamSpec buildParamSpec(MemoryParameter parameter, String defaultAuthority) {
    MemoryParamSpec.Builder<?> builder = MemoryParamSpec.builder();
    addCommonLongFields(builder, parameter, defaultAuthority);

    // The scale factor is copied only when present.
    if (parameter.getScaleFactor() != null) {
      builder.scaleFactor(parameter.getScaleFactor());
    }

    // A share value also sets the RM wizard. This call runs after addCommonLongFields, which may
    // already have set a wizard for parameters that are configurable in the wizard.
    if(parameter.getAutoConfigShare() != null) {
      builder.autoConfigShare(parameter.getAutoConfigShare());
      builder.autoConfigWizard(AutoConfigWizard.RM);
    }

    return builder.build();
  }

  /**
   * Add common bits from the parameter definition to the given ParamSpec.
   *
   * @param defaultAuthority Authority set on the built {@link ParamSpec}, if not null.
   */
  private <T> void addCommonFields(ParamSpecImpl.Builder<?, T> builder, Parameter<T> param,
                                   String defaultAuthority) {
    // The authority is applied only when one was found; otherwise the builder default stays.
    if (null != defaultAuthority) {
      builder.authority(defaultAuthority);
    }

    builder.templateName(param.getName())
        .displayNameKey(param.getLabel())
        .descriptionKey(param.getDescription())
        .required(param.isRequired());
    // supportedVersions gets the config name when the descriptor gives one, else the parameter
    // name; a parameter named "port" with no config name passes "port".
    if (param.getConfigName() != null) {
      builder.supportedVersions(param.getConfigName());
    } else {
      builder.supportedVersions(param.getName());
    }
    // A null default leaves the spec without a default value.
    if (param.getDefault() != null) {
      builder.defaultValue(param.getDefault());
    }
    if (param.isConfigurableInWizard()) {
      builder.autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS);
    }
    // Sensitivity of password parameters is not taken from the parameter definition.
    if (!(param instanceof PasswordParameter)) {
      builder.sensitive(param.isSensitive());
    }
    builder.disabledIfLicenseExpires(param.isDisabledIfLicenseExpires());
  }

  private void addCommonStringFields(StringParamSpec.Builder<?> builder, StringParameter param,
                                     String defaultAuthority) {
    addCommonFields(builder, param, defaultAuthority);
    if (param.getConformRegex() != null) {
      builder.conformRegex(param.getConformRegex());
    }
    // Any string parameter with an init type is hidden; these are the same parameters whose values
    // initParams generates.
    if (param.getInitType() != null) {
      builder.hidden(true);
    }
  }

  /**
   * @param defaultAuthority Authority set on the built {@link ParamSpec}, if not null.
   */
  private <S extends BoundedParamSpecImpl.Builder<?, T>, T extends Comparable<T>>
      void addCommonBoundedFields(S builder, BoundedParameter<T> parameter,
    String defaultAuthority) {
    if (null != defaultAuthority) {
      builder.authority(defaultAuthority);
    }

    // Each bound, the unit, the soft limits and the invalid values are copied only when present,
    // so absent ones keep the builder defaults; units pass through ParamUnitsMapper.
    if (parameter.getMin() != null) {
      builder.min(parameter.getMin());
    }
    if (parameter.getMax() != null) {
      builder.max(parameter.getMax());
    }
    if (parameter.getUnit() != null) {
      builder.units(ParamUnitsMapper.map(parameter.getUnit()));
    }
    if (parameter.getSoftMin() != null) {
      builder.softMin(parameter.getSoftMin());
    }
    if (parameter.getSoftMax() != null) {
      builder.softMax(parameter.getSoftMax());
    }
    if (parameter.getInvalidValues() != null) {
      builder.invalid(parameter.getInvalidValues());
    }
  }

  // TODO: adds nothing. Either move all add*Fields up to addCommonFields or raise levels.
  private void addCommonLongFields(NumericParamSpec.Builder<?> builder, LongParameter parameter,
                                   String defaultAuthority) {
    // Copies the common fields first and then the bounds, for port, memory and plain long builders
    // alike.
    addCommonFields(builder, parameter, defaultAuthority);
    addCommonBoundedFields(builder, parameter, defaultAuthority);
  }

  private void addCommonStringArrayFields(StringListParamSpec.Builder<?> builder,
                                          StringArrayParameter parameter, String defaultAuthority) {
    addCommonFields(builder, parameter, defaultAuthority);
    if (parameter.getSeparator() != null) {
      builder.separator(parameter.getSeparator());
    }
    if (parameter.getMinLength() != null) {
      // Missing length limits become 0 and Integer.MAX_VALUE, so a list with no declared limits
      // accepts any number of items.
      builder.minLen(parameter.getMinLength());
    } else {
      builder.minLen(0);
    }
    if (parameter.getMaxLength() != null) {
      builder.maxLen(parameter.getMaxLength());
    } else {
      builder.maxLen(Integer.MAX_VALUE);
    }
  }

  /**
   * Initializes the values of string parameters that declare an init type.
   */
  public void initParams(DbService service, DbRole role, CmfEntityManager cmfEM,
                         OperationsManager om, Map<BasicParameter<?>, ParamSpec<?>> parameter2ps) {
    // At least one of service and role must be given, otherwise IllegalArgumentException; a given
    // role replaces the service argument with the role's own service.
    Preconditions.checkArgument(service != null || role != null);
    if (role != null) {
      service = role.getService();
    }

    // Scan for StringParamSpecs to be initialized
    Map<StringParamSpec, StringParameter.InitType> stringPs2init = Maps.newHashMap();
    // Only StringParameter keys with an init type are collected. Their mapped specs are cast to
    // StringParamSpec, so a non-string spec paired with such a key throws ClassCastException.
    for (BasicParameter<?> param : parameter2ps.keySet()) {
      if (param instanceof StringParameter) {
        StringParameter sp = (StringParameter) param;
        if (sp.getInitType() != null) {
          stringPs2init.put((StringParamSpec) parameter2ps.get(param), sp.getInitType());
        }
      }
    }

    // Returning before beginConfigWork means no config work is opened when nothing needs a value.
    if (stringPs2init.isEmpty()) {
      return;
    }

    // Perform initialization
    final String displayName = (role == null) ?
        service.getDisplayName() : role.getDisplayName();
    // All the setConfig calls below run inside this one unit of config work. It is labelled with
    // the role's display name when a role was given, else with the service's.
    om.beginConfigWork(cmfEM, "Initializing " + displayName, false);

    // HashMap iteration sets the specs in no fixed order.
    for (StringParamSpec s : stringPs2init.keySet()) {
      StringParameter.InitType init = stringPs2init.get(s);
      switch (init) {
        case RANDOM_BASE64:
          // Store the first LEN characters of the base64 form of LEN random bytes
          final int LEN = 30;
          byte[] buffer = new byte[LEN];
          rand.nextBytes(buffer);
          // 30 random bytes encode to 40 Base64 characters; the substring keeps the first 30, all
          // from the Base64 alphabet.
          String value = Base64.encodeBase64String(buffer).substring(0, LEN);
          om.setConfig(cmfEM, s, value, service, role, null, null, null);
          break;
        default:
          // Any other init type fails here, possibly after earlier specs in the loop have already
          // been set.
          throw new RuntimeException("Unexpected InitType " + init);
      }
    }
  }

  /** Get a set of the param names which marked using {@link ProvidedParameter}. */
  public ImmutableSet<String> getProvidedParams(List<BasicParameter<?>> parameters) {
    // Duplicate names collapse in the set, and a null list gives an empty set.
    final ImmutableSet.Builder<String> providedParams = new ImmutableSet.Builder<String>();
    if (parameters != null) {
      for (BasicParameter<?> p : parameters) {
        if (p instanceof ProvidedParameter) {
          providedParams.add(p.getName());
        }
      }
    }
    return providedParams.build();
  }

  /**
   * Type, name, host, user and password specs are always added; port and JDBC URL override specs
   * are added only when the descriptor defines them. Every spec comes from
   * DatabaseParameterFactoryHelper, not from buildParamSpec.
   */
  public Collection<ParamSpec<?>> buildDatabaseParamSpecs(DatabaseDescriptor db) {
    final ImmutableSet.Builder<ParamSpec<?>> b = ImmutableSet.builder();
    b.add(DatabaseParameterFactoryHelper.buildDbTypeParamSpec(db.getDbTypeParameter()));
    b.add(DatabaseParameterFactoryHelper.buildDbNameParamSpec(db.getDbNameParameter()));
    b.add(DatabaseParameterFactoryHelper.buildDbHostParamSpec(db.getDbHostParameter()));

    PortNumberParameter pPort = db.getDbPortParameter();
    if (null != pPort) {
      PortNumberParamSpec paramspecPort = DatabaseParameterFactoryHelper.buildDbPortParamSpec(pPort);
      b.add(paramspecPort);
    }

    if (null != db.getJdbcUrlOverrideParameter()) {
      b.add(DatabaseParameterFactoryHelper.buildJdbcUrlOverrideParamSpec(db.getJdbcUrlOverrideParameter()));
    }
    b.add(DatabaseParameterFactoryHelper.buildDbUserParamSpec(db.getDbUserParameter()));
    b.add(DatabaseParameterFactoryHelper.buildDbPasswordParamSpec(db.getDbPasswordParameter()));

    return b.build();
  }
}
