/*
 * Checks a parsed cluster template against parsed instantiation parameters and collects error
 * messages rather than stopping at the first problem. Each enum constant is one check that appends
 * to a shared error list. Most checks compare two name sets and add a single message listing every
 * name missing from the other side. The role-mapping check adds one message per bad role, and the
 * host check is the only one that reads the database through the entity manager. The static
 * validate runs every constant in declaration order over one list and returns it.
 */
package com.wellerix.cmf.command;

import static com.wellerix.cmf.command.ClusterTemplateValidationsErrorI18nKeys.HOST_TEMPLATE_NOT_DEFINED;
import static com.wellerix.cmf.command.ClusterTemplateValidationsErrorI18nKeys.INVALID_HOST_NAME;
import static com.wellerix.cmf.command.ClusterTemplateValidationsErrorI18nKeys.INVALID_ROLE_MAPPING;
import static com.wellerix.cmf.command.ClusterTemplateValidationsErrorI18nKeys.ROLE_CONFIG_GROUPS_NOT_FOUND;
import static com.wellerix.cmf.command.ClusterTemplateValidationsErrorI18nKeys.UNRESOLVED_HOST_REFERENCES;
import static com.wellerix.cmf.command.ClusterTemplateValidationsErrorI18nKeys.UNRESOLVED_REFERENCES;
import static com.wellerix.cmf.command.ClusterTemplateValidationsErrorI18nKeys.VARIABLES_NOT_DEFINED;

import com.wellerix.cmf.command.ClusterTemplateInstantiator.HostInfo;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.node.NodeParser;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Set of validations run on a parsed cluster template together with the parsed
 * instantiation parameters.
 */
public enum ClusterTemplateValidator {
  VALIDATE_ROLE_CONFIG_GROUPS {
    @Override
    public void validate(final ClusterTemplateVisited templateParsed,
        ClusterTemplateInstantiatorVisited paramsParsed, CmfEntityManager em,
        List<MessageWithArgs> errors) {
      // The names are non-base role config groups defined in the template but absent from the
      // parameters' reference map; base groups are filtered out by the template visitor. For
      // example, template {a,b,c} and parameters {a} give "b,c".
      Sets.SetView<String> diff =
          Sets.difference(templateParsed.nonBaseRcgMap.keySet(), paramsParsed.refMap.keySet());
      // An empty difference adds nothing, so a passing check leaves the error list untouched.
      if (diff.isEmpty()) {
        return;
      }
      errors.add(MessageWithArgs.of(ROLE_CONFIG_GROUPS_NOT_FOUND, Joiner.on(',').join(diff)));
    }
  },
  VALIDATE_VARIABLES {
    @Override
    public void validate(final ClusterTemplateVisited templateParsed,
        ClusterTemplateInstantiatorVisited paramsParsed, CmfEntityManager em,
        List<MessageWithArgs> errors) {
      // Every variable the template's configs use must have a value in the parameters. Extra
      // parameter variables that the template never uses are not reported.
      Sets.SetView<String> diff =
          Sets.difference(templateParsed.variables,
              paramsParsed.variableMap.keySet());
      if (diff.isEmpty()) {
        return;
      }
      errors.add(MessageWithArgs.of(VARIABLES_NOT_DEFINED, Joiner.on(',').join(diff)));
    }
  },
  VALIDATE_HOST_TEMPLATE_REFERENCES {
    @Override
    public void validate(final ClusterTemplateVisited templateParsed,
        ClusterTemplateInstantiatorVisited paramsParsed, CmfEntityManager em,
        List<MessageWithArgs> errors) {
      // The direction is reversed from the other set checks: host template names used by the
      // parameters must exist in the template, not the other way round.
      Sets.SetView<String> diff =
          Sets.difference(paramsParsed.hostTemplateRefMap.keySet(),
              templateParsed.hostTemplateMap.keySet());
      if (diff.isEmpty()) {
        return;
      }
      errors.add(MessageWithArgs.of(HOST_TEMPLATE_NOT_DEFINED, Joiner.on(',').join(diff)));
    }
  },
  VALIDATE_ROLES {
    @Override
    public void validate(final ClusterTemplateVisited templateParsed,
        ClusterTemplateInstantiatorVisited paramsParsed, CmfEntityManager em,
        List<MessageWithArgs> errors) {
      // Every role declared in the template must be assigned a host by the parameters; roles left
      // without a host are listed together in one message.
      Sets.SetView<String> diff =
          Sets.difference(templateParsed.roleMap.keySet(), paramsParsed.roleRefToHost.keySet());
      if (diff.isEmpty()) {
        return;
      }
      errors.add(MessageWithArgs.of(UNRESOLVED_HOST_REFERENCES, Joiner.on(',').join(diff)));
    }
  },
  VALIDATE_REFERRED_ROLES {
    @Override
    public void validate(final ClusterTemplateVisited templateParsed,
        ClusterTemplateInstantiatorVisited paramsParsed, CmfEntityManager em,
        List<MessageWithArgs> errors) {

      // Roles or host templates that are missing, or whose name maps to an object of another type,
      // are skipped here without an error.
      for (Map.Entry<String, HostInfo> e : paramsParsed.roleRefToHost.entrySet()) {
        final String referredRole = e.getKey();
        final ClusterTemplate.Role role =
            getReferredObj(templateParsed.refMap, referredRole, ClusterTemplate.Role.class);
        if (role == null) {
          continue;
        }

        final ClusterTemplate.HostTemplate ht =
            getReferredObj(templateParsed.refMap, e.getValue().getHostTemplateRefName(),
                ClusterTemplate.HostTemplate.class);
        if (ht == null) {
          continue;
        }

        boolean foundMappingRcg = false;
        // The role is valid on the host template only if one of that template's role config groups
        // has the same role type. References that do not resolve to a role config group are
        // ignored in this search.
        for (String rcgRef : ht.getRoleConfigGroupsRefNames()) {
          final ClusterTemplate.RoleConfigGroup rcg =
              getReferredObj(templateParsed.refMap, rcgRef, ClusterTemplate.RoleConfigGroup.class);

          if (rcg == null) {
            continue;
          }

          if (Objects.equal(rcg.getRoleType(), role.getRoleType())) {
            foundMappingRcg = true;
            break;
          }
        }
        // One message is added per failing role, so this check can add several errors in a single
        // run.
        if (!foundMappingRcg) {
          errors.add(MessageWithArgs.of(INVALID_ROLE_MAPPING, role.getRefName(), role
              .getRoleType(), ht.getRefName()));
        }
      }
    }
  },
  VALIDATE_HOSTS {
    @Override
    public void validate(final ClusterTemplateVisited templateParsed,
        ClusterTemplateInstantiatorVisited paramsParsed, CmfEntityManager em,
        List<MessageWithArgs> errors) {
      // Hosts are indexed by name. Guava's uniqueIndex throws IllegalArgumentException if two
      // hosts share a name, which aborts the whole validation.
      Map<String, DbHost> existingHosts =
          Maps.uniqueIndex(em.findAllHosts(), new Function<DbHost, String>() {
            @Override
            public String apply(DbHost h) {
              return h.getName();
            }
          });

      // Go through host infos and find out any host names that are not valid.
      List<String> invalidHosts = Lists.newLinkedList();
      for (HostInfo hostInfo : paramsParsed.hostRefMap.values()) {
        Collection<String> hostNames;
        // Translate the range hosts to list of hostnames
        if (hostInfo.getHostNameRange() != null) {
          NodeParser nodeParser = new NodeParser();
          try {
            nodeParser.parse(hostInfo.getHostNameRange());
          } catch (NodeParser.NodeParserException e) {
            // A malformed host range does not become a validation message: it escapes as an
            // unchecked exception and stops every later check.
            throw new IllegalStateException(e);
          }
          hostNames = nodeParser.getResults();
        } else {
          hostNames = Collections.singleton(hostInfo.getHostName());
        }

        // By default, it's must be an invalid host
        // A host is valid if it matches an existing host, and the existing host is free (cluster==null)
        for (String hostName : hostNames) {
          DbHost dbHost = existingHosts.get(hostName);
          // A missing host and a host already assigned to a cluster are both reported, and neither
          // case is told apart in the message. A name that appears twice in the input is listed
          // twice.
          if (dbHost != null && dbHost.getCluster() == null) {
            continue;
          }
          invalidHosts.add(hostName);
        }
      }

      if (!invalidHosts.isEmpty()) {
        errors.add(MessageWithArgs.of(INVALID_HOST_NAME, Joiner.on(",").join(invalidHosts)));
      }
    }
  },
  VALIDATE_REFERENCES_IN_CLUSTER_TEMPLATE {
    @Override
    public void validate(final ClusterTemplateVisited templateParsed,
        ClusterTemplateInstantiatorVisited paramsParsed, CmfEntityManager em,
        List<MessageWithArgs> errors) {
      // verify if all the references to other objects from a given
      // object is valid.
      Sets.SetView<String> diff =
          Sets.difference(templateParsed.referringTo, templateParsed.refMap.keySet());
      // This check uses only the template: names referenced from configs must match an object
      // declared in the template.
      if (diff.isEmpty()) {
        return;
      }
      errors.add(MessageWithArgs.of(UNRESOLVED_REFERENCES, Joiner.on(',').join(diff)));
    }
  };

  /**
   * Runs this validation on the given parsed cluster template and parsed instantiation
   * parameters, adding an error message to {@code errors} for each failure found.
   */
  public abstract void validate(final ClusterTemplateVisited templateParsed,
      ClusterTemplateInstantiatorVisited paramsParsed, CmfEntityManager em,
      List<MessageWithArgs> errors);

  // Runs all the validators on a single set of parameters.  Only errors collected across all
  // the runs are returned.
  public static List<MessageWithArgs> validate(ClusterTemplateVisited templateParsed,
      ClusterTemplateInstantiatorVisited paramsParsed, CmfEntityManager em) {
    // The list starts empty, so a caller receives an empty list when every check passes.
    List<MessageWithArgs> errors = Lists.newArrayList();
    // EnumSet iterates in declaration order, which fixes the order of the returned messages.
    for (ClusterTemplateValidator v : EnumSet.allOf(ClusterTemplateValidator.class)) {
      v.validate(templateParsed, paramsParsed, em, errors);
    }
    return errors;
  }

  /**
   * Returns null when the name is unknown or maps to an object that is not a cls or a subclass of
   * it. The isAssignableFrom check is what keeps the unchecked cast from failing.
   */
  private static <T> T getReferredObj(Map<String, Object> map, String ref, Class<T> cls) {
    final Object obj = map.get(ref);
    if (obj == null) {
      return null;
    }
    if (!cls.isAssignableFrom(obj.getClass())) {
      return null;
    }
    return (T) obj;
  }
}
