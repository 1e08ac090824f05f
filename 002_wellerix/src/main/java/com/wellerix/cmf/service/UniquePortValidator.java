/*
 * Checks at host level that no port is claimed twice. It asks each role's handler for the host
 * resources the role needs and groups the port claims by port number. It emits one error per
 * claimant of any port that has two or more claimants. Any other level yields an empty result.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.HostResources.PortResource;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Checks that no two roles on a host claim the same port. Each role that claims a port also
 * claimed by another role gets an error; a host without conflicts gets one check.
 */
public class UniquePortValidator extends AbstractValidator {

  public UniquePortValidator() {
    super(false, "host_unique_port_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    if (context.getLevel() != Enums.ConfigScope.HOST) {
      return Collections.emptyList();
    }
    DbHost host = context.getHost();
    ListMultimap<Integer, PortResource> claims = ArrayListMultimap.create();
    // A role can claim several ports, and each claim is recorded separately under its port number.
    for (DbRole role : host.getRoles()) {
      for (PortResource port : shr.getRoleHandler(role).computeHostResources(role).getPorts()) {
        claims.put(port.getPort(), port);
      }
    }
    List<Validation> errors = Lists.newArrayList();
    for (Integer port : claims.keySet()) {
      List<PortResource> claimants = claims.get(port);
      // A single claim is no conflict. Two roles claiming port 8080 give two errors, each
      // reporting 1 other claimant.
      if (claimants.size() < 2) {
        continue;
      }
      for (PortResource claimant : claimants) {
        DbRole role = claimant.getRole();
        // A claim without a role passes null as the role name but is still reported.
        errors.add(Validation.error(context, MessageWithArgs.of(
            "message.uniquePortValidator.error", String.valueOf(port),
            role == null ? null : role.getDisplayName(), claimant.getDescription(),
            String.valueOf(claimants.size() - 1))));
      }
    }
    // With no conflict, a single passing check naming the host is returned instead of an empty
    // list.
    if (errors.isEmpty()) {
      return ImmutableList.of(Validation.check(context,
          MessageWithArgs.of("message.uniquePortValidator.check", host.getName())));
    }
    return errors;
  }
}
