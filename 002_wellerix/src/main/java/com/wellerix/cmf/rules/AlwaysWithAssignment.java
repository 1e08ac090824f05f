/*
 * Turns role handler rules into pairs of configuration locators, each naming a role and the role
 * it must be placed with. constructAll walks the given services, asks the registry for each one's
 * handler, and for every role handler runs the two private helpers, which append to one shared
 * list. Pairs therefore come out grouped by service and handler, with a handler's single-partner
 * pair before its any-partner pairs.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Represents an "alwaysWith" assignment.
 */
public class AlwaysWithAssignment {
  private final ConfigLocator toAssign;
  private final ConfigLocator alwaysWith;

  public AlwaysWithAssignment(ConfigLocator toAssign,
      ConfigLocator alwaysWith) {
    this.toAssign = toAssign;
    this.alwaysWith = alwaysWith;
  }
  public ConfigLocator getToAssign() {
    return toAssign;
  }
  public ConfigLocator getAlwaysWith() {
    return alwaysWith;
  }
  public static Collection<AlwaysWithAssignment> constructAll(ServiceHandlerRegistry shr,
    Collection<DbService> services) {
    List<AlwaysWithAssignment> ret = Lists.newArrayList();
    for (DbService s : services) {
      for (RoleHandler rh : shr.get(s).getRoleHandlers()) {
        constructAlwaysWith(rh, s, ret);
        constructAlwaysWithAny(rh, s, ret);
      }
    }
    return ret;
  }

  private static void constructAlwaysWith(RoleHandler rh, DbService service,
    List<AlwaysWithAssignment> ret) {
    // A null result means the handler has no single partner role, so nothing is added; otherwise
    // exactly one pair is appended.
    RoleHandler assignWith = rh.alwaysWith(service);
    if (null != assignWith) {
      ret.add(new AlwaysWithAssignment(ConfigLocator.getConfigLocator(
        service.getServiceType(), rh.getRoleName()),
        ConfigLocator.getConfigLocator(
          assignWith.getServiceHandler().getServiceType(),
          assignWith.getRoleName())));
    }
  }

  private static void constructAlwaysWithAny(RoleHandler rh,
                                             DbService service,
                                             List<AlwaysWithAssignment> ret) {
    // Unlike alwaysWith, each element of this collection yields its own pair, so one handler can
    // add several; an empty collection adds none.
    Collection<RoleHandler> assignWithAny = rh.alwaysWithAny(service);
    for (RoleHandler assignWith : assignWithAny) {
      ret.add(new AlwaysWithAssignment(ConfigLocator.getConfigLocator(
          service.getServiceType(), rh.getRoleName()),
          ConfigLocator.getConfigLocator(
              assignWith.getServiceHandler().getServiceType(),
              assignWith.getRoleName())));
    }
  }
}
