package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class for evaluating a config based on the ParamSpec of all peer roles.
 * The evaluator is given a key and value templates, and it will create
 * EvaluatedConfig objects for each peer and ParamSpec combination by
 * substituting ${h} (hostname), ${k} (ParamSpec key), and ${v} (ParamSpec
 * string value) tokens in the template with the corresponding values and adding
 * that to the list of EvaluatedConfig objects.
 *
 * If a peer has no params, an evaluated config with the hostname as key and
 * an empty value is added for it.
 *
 * By default the peers are the roles of the same type as the currently
 * evaluated role; a different role type can be given in the constructor.
 *
 * Generates a ConfigGenException if no ParamSpec exists for a parameter
 * template specified in the constructor.
 */
public class PeerParamSpecEvaluator extends AbstractConfigEvaluator {

  public static final String HOST = "${h}";
  public static final String NAME = "${k}";
  public static final String VALUE = "${v}";

  private static final Pattern HOST_PATTERN = pattern(HOST);
  private static final Pattern KEY_PATTERN = pattern(NAME);
  private static final Pattern VALUE_PATTERN = pattern(VALUE);

  private final String keyTemplate;
  private final String valueTemplate;
  private final String roleTypeOverride;
  private final Set<String> templateNames;

  public PeerParamSpecEvaluator(String key,
                                String value,
                                Set<String> names) {
    this(key, value, names, null);
  }

  public PeerParamSpecEvaluator(String key,
                                String value,
                                Set<String> names,
                                String roleType) {
    super(null, null);

    keyTemplate = key;
    valueTemplate = value;
    templateNames = names;
    roleTypeOverride = roleType;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
                                                 DbService service,
                                                 DbRole role,
                                                 RoleHandler defaultRoleHandler,
                                                 Map<String, Object> configs,
                                                 String propertyName)
    throws ConfigGenException {
    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();
    // Override the role type of the current handler with a custom role type.
    String roleType = roleTypeOverride == null ? defaultRoleHandler.getRoleName() : roleTypeOverride;
    RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(service, roleType);
    if (rh == null) {
      String msg = "Unrecognized role type [%s] for service [%s]";
      throw new ConfigGenException(String.format(msg, roleType, service.getName()));
    }

    Set<DbRole> peers = service.getRolesWithType(roleType);

    // We reuse this map and reset the values, rather than recreating the map.
    Map<Pattern, String> variables = Maps.newHashMap();

    Set<ParamSpec<?>> paramSpecs = getParamSpecs(templateNames, rh);
    // Rows are keyed by hostname in a sorted map, so output is ordered by host and then by
    // property name; two peers on the same host collapse into one row, the later one winning.
    SortedMap<String, SortedMap<String, String>> data = getRoleParams(rh, service, peers, paramSpecs);

    for (Map.Entry<String, SortedMap<String, String>> entry : data.entrySet()) {
      // The host entry is set once per peer while key and value are overwritten per param, so each
      // transform sees the current host, key and value together.
      variables.put(HOST_PATTERN, entry.getKey()); // Key is the hostname.
      SortedMap<String, String> roleParams = entry.getValue();
      // A peer gets an empty map only when no template names were given, since every resolved
      // ParamSpec adds one entry per peer.
      if (roleParams.isEmpty()) { // Will this ever be true?
        evaluatedConfigs.add(new EvaluatedConfig(entry.getKey(), ""));
        continue;
      }

      for (Map.Entry<String, String> configEntry : roleParams.entrySet()) {
        variables.put(KEY_PATTERN, configEntry.getKey());
        variables.put(VALUE_PATTERN, configEntry.getValue());
        evaluatedConfigs.add(new EvaluatedConfig(transform(keyTemplate, variables), transform(valueTemplate, variables)));
      }
    }
    return evaluatedConfigs;
  }

  @VisibleForTesting
  String transform(String template, Map<Pattern, String> variables) {
    String transformed = template;
    for (Map.Entry<Pattern, String> var : variables.entrySet()) {
      Pattern p = var.getKey();
      // Values are inserted literally, so '$' and '\' in them are not group references.
      String replacement = var.getValue() == null ? null : Matcher.quoteReplacement(var.getValue());
      transformed = p.matcher(transformed).replaceAll(replacement);
    }

    return transformed;
  }

  private SortedMap<String, SortedMap<String, String>> getRoleParams(RoleHandler rh,
                                                                     DbService service,
                                                                     Set<DbRole> peers,
                                                                     Set<ParamSpec<?>> paramSpecs) {
    SortedMap<String, SortedMap<String, String>> data = Maps.newTreeMap();

    Release serviceVersion = service.getServiceVersion();

    for (DbRole peer : peers) {
      Map<String, Object> peerConfig = rh.prepareConfiguration(peer);

      String hostname = peer.getHost().getName();
      SortedMap<String, String> hostConfig = Maps.newTreeMap();

      for (ParamSpec<?> ps : paramSpecs) {
        String key = ps.getPropertyName(serviceVersion);
        String value = ps.extractToConfigFileString(peerConfig);
        hostConfig.put(key, value);
      }

      data.put(hostname, hostConfig);
    }

    return data;
  }

  /**
   * Looks each name up in the service-level spec first and only then in the role-level spec, so a
   * service param shadows a role param of the same name. Any name found in neither aborts the
   * whole evaluation.
   */
  private Set<ParamSpec<?>> getParamSpecs(Set<String> templateNames, RoleHandler rh) throws ConfigGenException {
    ConfigSpec cs = rh.getConfigSpec();
    ConfigSpec scs = rh.getServiceHandler().getConfigSpec();
    ImmutableSet.Builder<ParamSpec<?>> builder = ImmutableSet.builder();
    for (String template : templateNames) {
      ParamSpec<?> ps = scs.getParam(template);
      if (ps == null) {
        ps = cs.getParam(template);
      }
      if (ps == null) {
        String msg = "ParamSpec %s does not exist for roleType %s";
        throw new ConfigGenException(String.format(msg, template, rh.getRoleName()));
      }
      builder.add(ps);
    }
    return builder.build();
  }

  @VisibleForTesting
  static Pattern pattern(String pattern) {
    return Pattern.compile(Pattern.quote(pattern));
  }
}
