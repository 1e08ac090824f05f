/*
 * Validates the all-hosts configuration container by examining every host's rack id. It warns when
 * 40 or more hosts share a single rack. It separately warns when rack paths have different numbers
 * of '/'-separated components, citing two examples. Each check otherwise yields a passing check,
 * so a non-empty host list always gives exactly two validations.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Warn the CM admin that managing hosts in a single rack is a bad idea.
 */
public class RackDiversityValidator implements Validator {

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {

    // Only config-container scope for the ALL_HOSTS container triggers the check; the null test
    // guards the container lookup.
    if (context.getLevel() == Enums.ConfigScope.CONFIG_CONTAINER
        && context.getConfigContainer() != null
        && context.getConfigContainer().getConfigTypeEnum() == Enums.ConfigContainerType.ALL_HOSTS) {
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      return work(context, cmfEM.findAllHosts());
    } else {
      return Collections.emptyList();
    }
  }

  @VisibleForTesting
  Collection<Validation> work(ValidationContext context, Collection<DbHost> hosts) {

    // No hosts means no validations. This also keeps pathComponents non-empty below.
    if (hosts.isEmpty()) {
      return Collections.emptyList();
    }

    Collection<Validation> ret = Lists.newArrayList();
    Set<String> uniqueRacks = Sets.newHashSet();
    /* Find example rack path components with different path lengths. */
    Map<Integer, String> pathComponents = Maps.newTreeMap();
    for (DbHost host : hosts) {
      uniqueRacks.add(host.getRackId());
      // String.split keeps leading empties, so "/default" gives 2 parts and "/dc1/rack1" gives 3.
      int len = host.getRackId().split("/").length;
      /* Keep the first rack seen for each path length */
      if (!pathComponents.containsKey(len)) {
        pathComponents.put(len, host.getRackId());
      }
    }

    // Example: 40 hosts all in "/default" warns, while 39 such hosts, or 40 hosts in two racks,
    // pass.
    if (hosts.size() >= 40 && uniqueRacks.size() <= 1) {
      ret.add(Validation.warning(
          context,
          I18n.t("message.rackDiversityValidator.warning")));
    } else {
      ret.add(Validation.check(
          context,
          I18n.t("message.rackDiversityValidator.check")));
    }

    if (pathComponents.size() == 1) {
      ret.add(Validation.check(
          context,
          I18n.t("message.rackDiversityValidator.pathComponentsCheck")));
    } else {
      // The TreeMap orders by path length, so the examples are racks with the two shortest
      // lengths. The else branch implies at least two entries, so both next() calls succeed.
      Iterator<String> it = pathComponents.values().iterator();
      String example1 = it.next();
      String example2 = it.next();
      ret.add(Validation.warning(
          context,
          I18n.t("message.rackDiversityValidator.pathComponentsWarning",
          example1,
          example2)));
    }

    return ret;
  }
}
