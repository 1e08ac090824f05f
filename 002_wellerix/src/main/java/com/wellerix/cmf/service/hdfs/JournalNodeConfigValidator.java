/*
 * A role-level check that a JournalNode has its edits directory configured. Calls at any other
 * scope get an empty result. For a JournalNode role it points its results at the edits-directory
 * parameter, then reports an error if the value cannot be parsed or is missing. A usable value
 * yields an empty list.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Simple validators for JournalNode roles, to make sure that the role has
 * config parameters which must be provided by the user.
 */
class JournalNodeConfigValidator extends AbstractValidator {

  public JournalNodeConfigValidator() {
    super(false, "journalnode_configuration_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    // Service-level and other scopes produce nothing, so this validator can be called at every
    // level.
    if (context.getLevel() != Enums.ConfigScope.ROLE) {
      return ImmutableList.of();
    }
    DbRole role = context.getRole();
    // A role of any other type fails with IllegalStateException instead of producing a validation.
    Preconditions.checkState(HdfsServiceHandler.RoleNames.JOURNALNODE.name().equals(role.getRoleType()));
    PathParamSpec ps = HdfsParams.DFS_JOURNALNODE_EDITS_DIR;
    // Report results against the edits directory parameter
    context = context.detail(ps, role.getConfig(ps.getTemplateName()));

    ImmutableList.Builder<Validation> b = ImmutableList.builder();
    String editsDir;
    try {
      // The raw config string is parsed against the service version, and an absent setting comes
      // back as null.
      editsDir = ps.extractFromStringMap(role.getConfigsMap(),
          role.getService().getServiceVersion());
    } catch (ParamParseException e) {
      // This message is literal English text rather than a message key. It returns at once, so the
      // missing-value check is skipped.
      b.add(Validation.error(context, MessageWithArgs.of(
          "Error parsing edits directory config of JournalNode "
              + role.getDisplayName())));
      return b.build();
    }
    // A null value means the edits directory was never set.
    if (editsDir == null) {
      b.add(Validation.error(context,
          MessageWithArgs.of("message.jnConfigValidator.requiredEditsDir",
              role.getDisplayName())));
    }
    return b.build();
  }
}
