/*
 * Checks one SecondaryNameNode role at a time. Its checkpoint directory list must parse and must
 * not be empty; otherwise the check returns exactly one error validation, and it returns an empty
 * list when the role passes. Contexts of any scope other than ROLE produce no validations, so
 * service-level runs skip this check entirely.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * Makes sure that a SecondaryNameNode role has the checkpoint directories it needs, which the
 * user must provide.
 */
class SecondaryNameNodeCheckpointDirValidator extends AbstractValidator {

  public SecondaryNameNodeCheckpointDirValidator() {
    // Registers under the name secondarynamenode_checkpoint_dir_validator; the boolean flag is
    // passed unchanged to the base validator.
    super(false, "secondarynamenode_checkpoint_dir_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    if (context.getLevel() != Enums.ConfigScope.ROLE) {
      return ImmutableList.of();
    }
    DbRole role = context.getRole();
    // Fails fast with IllegalStateException when the validator is attached to a role of any type
    // other than SecondaryNameNode.
    Preconditions.checkState(
        HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name().equals(role.getRoleType()));
    PathListParamSpec ps = HdfsParams.FS_CHECKPOINT_DIR_LIST;
    // Both errors below are reported against this detailed context, which carries the checkpoint
    // spec and the role's raw value for it.
    context = context.detail(ps, role.getConfig(ps.getTemplateName()));

    List<String> dirs;
    try {
      dirs = ps.extractFromStringMap(role.getConfigsMap(),
          role.getService().getServiceVersion());
    } catch (ParamParseException e) {
      return ImmutableList.of(Validation.error(context, MessageWithArgs.of(
          "Error parsing checkpoint directories config of SecondaryNameNode "
              + role.getDisplayName())));
    }
    // A missing list and an empty list are treated the same way: each yields the
    // required-directory message with the role's display name.
    if (dirs == null || dirs.isEmpty()) {
      return ImmutableList.of(Validation.error(context,
          MessageWithArgs.of("message.SNNCheckpointDirConfigValidator.requiredEditsDir",
              role.getDisplayName())));
    }
    return ImmutableList.of();
  }
}
