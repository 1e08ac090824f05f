package com.wellerix.cmf.service.zookeeper;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Checks that a ZooKeeper server's ID is not used by another server of the same service; the ID
 * names the server in the quorum (its myid file), so two servers of one ensemble must differ.
 * Servers of other services may use the same ID.
 */
public class UniqueServerIdValidator extends AbstractValidator {

  public UniqueServerIdValidator() {
    super(false, "zookeeper_unique_server_id_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    if (context.getLevel() != Enums.ConfigScope.ROLE) {
      return Collections.emptyList();
    }
    DbRole role = context.getRole();
    Long id = serverId(role);
    if (id == null) {
      return Collections.emptyList();
    }
    List<String> others = Lists.newArrayList();
    for (DbRole other : role.getService().getRolesWithType(
        ZooKeeperServiceHandler.RoleNames.SERVER.name())) {
      if (!other.equals(role) && id.equals(serverId(other))) {
        others.add(other.getDisplayName());
      }
    }
    if (others.isEmpty()) {
      return ImmutableList.of(Validation.check(context, MessageWithArgs.of(
          "message.zookeeper.uniqueServerIdValidator.check", String.valueOf(id))));
    }
    Collections.sort(others);
    return ImmutableList.of(Validation.error(context, MessageWithArgs.of(
        "message.zookeeper.uniqueServerIdValidator.error", String.valueOf(id),
        String.join(", ", others))));
  }

  private static Long serverId(DbRole role) {
    try {
      return ZooKeeperParams.SERVER_ID.extract(role);
    } catch (ParamParseException e) {
      // A value that doesn't parse is reported by the parameter's own validation.
      return null;
    }
  }
}
