package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * For service wide config params that are references to
 * {@link com.wellerix.cmf.model.DbRole}.
 */
public abstract class AbstractRoleParamSpec extends ParamSpecImpl<DbRole> {

  public static final String NONE = "none";

  @Override
  public final DbRole parse(String value) {
    // An empty string and "none" both mean no role and parse to null without a lookup. Any other
    // name is looked up in the current entity manager.
    String roleName = ("".equals(value) || NONE.equals(value)) ? null : value;
    return (roleName == null) ? null :
      CmfEntityManager.currentCmfEntityManager().findRoleByName(roleName);
  }

  @Override
  public final String toConfigFileString(DbRole value) {
    // The value must not be null; an unset role reference has no file string here.
    return value.getName();
  }

  protected AbstractRoleParamSpec(Builder<?, DbRole> builder) {
    super(builder);
  }

  public List<DbRole> getValidValues(CmfEntityManager cmfEM,
                                     DbService service) {
    List<DbRole> validRoles = getValidRoles(cmfEM, service);
    // For an optional parameter, null is appended as a valid choice, so getValidRoles must return
    // a modifiable list.
    if (!isRequired(service.getServiceVersion())) {
      // If the param is not required, then we will use null as a value.
      validRoles.add(null);
    }
    return validRoles;
  }

  protected abstract List<DbRole> getValidRoles(CmfEntityManager cmfEM,
                                                DbService service);

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    // Check that if the role parameter is present then it has the same
    // version as the current service and one of the valid role types.
    if (value == null) {
      // parent checks that the param is required or not.
      return super.validate(shr, context, value);
    }

    // Role references are service-wide only; any other level throws IllegalArgumentException.
    Preconditions.checkArgument(context.getLevel() == Enums.ConfigScope.SERVICE);
    DbRole role = (DbRole) value;
    // Checks run in order, and the first failure is the only error returned: first version, then
    // role type.
    if (!context.getService().getServiceVersion().equals(role.getService().getServiceVersion())) {
      return ImmutableList.of(Validation.error(context,
          MessageWithArgs.of(
              "message.roleDependency.incorrectVersion",
              context.getService().getServiceVersion().toString(),
              role.getDisplayName(),
              role.getService().getServiceVersion().toString()
          )));
    }

    // For example, with valid types {A, B} the message lists them as "A/B".
    if (!getValidRoleTypes().contains(role.getRoleType())) {
      return ImmutableList.of(Validation.error(context,
          MessageWithArgs.of(
              "message.roleDependency.incorrectType",
              Joiner.on('/').join(getValidRoleTypes()),
              role.getRoleType())));
    }
    return ImmutableList.of(Validation.check(context));
  }

  protected abstract Set<String> getValidRoleTypes();

  /**
   * Role references are not suppressible.
   */
  @Override
  public boolean isSuppressible() {
    return false;
  }
}
