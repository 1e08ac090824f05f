/*
 * A service-level check of how many JournalNode roles an HDFS service has. Zero is accepted
 * without any result. Any other count is checked separately for being below three and for being
 * even, and each failure adds its own error. A count that passes both yields a single positive
 * check result.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;

/**
 * Validate that the number of JournalNode roles make sense.
 */
class JournalNodeCountValidator extends AbstractValidator {

  public JournalNodeCountValidator() {
    super(false, "journalnode_role_count_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    // Only service scope is checked, and every other level returns an empty list.
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return ImmutableList.of();
    }

    DbService service = context.getService();
    context = context.detail(ValidationContext.Category.CASTING);
    Preconditions.checkState("HDFS".equals(service.getServiceType()));
    ImmutableList.Builder<Validation> b = ImmutableList.builder();

    int count = service.getRoleInstanceCountOfRoleType(HdfsServiceHandler.RoleNames.JOURNALNODE.name());
    // Having no JournalNodes is allowed, so this returns an empty list with no check or error.
    if (count == 0) {
      return b.build();
    }
    if (count < 3) {
      b.add(Validation.error(context,
              MessageWithArgs.of("message.jnCountValidator.minThree")));
    }
    // Worked cases: a count of 2 fails both tests, a count of 4 fails only this one, and counts of
    // 1 or 3 would get the minThree error and the pass result respectively.
    if (count % 2 == 0) {
      b.add(Validation.error(context,
              MessageWithArgs.of("message.jnCountValidator.oddNumber")));
    }

    Collection<Validation> cv = b.build();
    // Unlike the zero case, a passing count returns an explicit check result rather than an empty
    // list.
    if (cv.isEmpty()) {
      return Collections.singleton(
            Validation.check(context,
                MessageWithArgs.of("message.jnCountValidator.check")));
    }
    return cv;
  }
}
