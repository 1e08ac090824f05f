/*
 * Checks, for each role type of one service, that all roles of that type hold the same value for
 * every parameter its role handler marks as role-type-wide. The validator reports one error per
 * parameter whose values differ. Values are parsed against the service's version and gathered per
 * parameter in a set-valued multimap, so more than one distinct value means a conflict.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validate that roletype configs for role types with multiple roles in a service have identical
 * roletype configs.
 */
public class RoletypeConfigValidator extends AbstractValidator {

  private final ServiceHandler sh;

  public RoletypeConfigValidator(ServiceHandler sh) {
    // Passes false and this validator's name key to the base class.
    super(false, "roletype_configuration_identical_validator");
    this.sh = sh;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    List<Validation> vals = Lists.newArrayList();
    DbService service = context.getService();
    Release version = service.getServiceVersion();
    // For each role type, if the role type has multiple roles, make sure all the
    // role type configs are the same
    for (RoleHandler rh : sh.getRoleHandlers()) {
      Set<ParamSpec<?>> rtParams = rh.getRoletypeParams();
      // A role type with no role-type-wide parameters has nothing to compare.
      if (rtParams.isEmpty()) {
        continue;
      }
      String roleType = rh.getRoleName();
      Set<DbRole> roles = service.getRolesWithType(roleType);
      // With zero or one role of this type there is nothing to disagree with.
      if (roles.size() < 2) {
        continue;
      }
      // Check all roletype configs
      Multimap<ParamSpec<?>, Object> rtConfigs = HashMultimap.create();
      for (DbRole r : roles) {
        Map<String, String> conf = r.getConfigsMap();
        for (ParamSpec<?> ps : rtParams) {
          try {
            // HashMultimap drops duplicate parameter-value pairs, so each parameter keeps one
            // entry per distinct value; for example, three roles with values 10, 10 and 20 leave
            // {10, 20}, which has size 2.
            rtConfigs.put(ps, ps.extractFromStringMap(conf, version));
          } catch (ParamParseException e) {
            // A parse failure aborts the whole validation with an unchecked exception instead of
            // producing a validation entry.
            throw new RuntimeException(e);
          }
        }
      }
      // Detect multiple values
      for (ParamSpec<?> ps : rtParams) {
        // Produces one error per differing parameter, naming the parameter and the role type
        // together with its role count.
        if (rtConfigs.get(ps).size() > 1) {
          vals.add(
              Validation.error(context, MessageWithArgs.of(
                  "message.roletypeConfigValidator.differentValues", ps.getDisplayName(),
                  Humanize.humanizeRoleTypeWithCount(roleType,
                      roles.size()))));
        }
      }
    }
    return vals;
  }
}
