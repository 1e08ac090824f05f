package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;

/**
 * Subclasses supply the validator and the expected messages for each state; runServiceTest,
 * runRoleConfigGroupTest and runRoleTest drive one scenario inside a rolled-back transaction.
 */
public abstract class AbstractParamSpecValidatorTest<T> extends BaseTest {

  /**
   * Returns a new instance of the validator under test.
   */
  protected abstract AbstractParamSpecValidator<?> getValidator();

  /**
   * Returns all expected Messages to be generated under this error case. This
   * set should contain all messages that are expected in ALL returned
   * validators.
   * <p>
   * <strong>Note</strong>: This method should always return at least one
   * message in the set.
   */
  protected Set<MessageWithArgs> expectedErrorMessages(T args) {
    return ImmutableSet.of(expectedErrorMessage(args));
  }

  /**
   * Returns a single Error Message expected from this validator. By default
   * this is the only message returned by expectedErrorMessages.
   * <p>
   * <strong>Note</strong>: either this method or expectedErrorMessages must be
   * overridden
   */
  protected MessageWithArgs expectedErrorMessage(T args) {
    // Reaching here means a test asked for an error case the subclass never defined, so the test
    // fails instead of comparing against null.
    Assert.fail("No error test scenario expected for this validator");
    return null;
  }

  /**
   * Returns all expected Messages to be generated under this warning case.
   * This set should contain all messages that are expected in ALL returned
   * validators.
   * <p>
   * <strong>Note</strong>: This method should always return at least one
   * message in the set.
   */
  protected Set<MessageWithArgs> expectedWarnMessages(T args) {
    return ImmutableSet.of(expectedWarnMessage(args));
  }

  /**
   * Returns a single Warn Message expected from this validator. By default
   * this is the only message returned by expectedWarnMessages.
   * <p>
   * <strong>Note</strong>: either this method or expectedWarnMessages must be
   * overridden
   */
  protected MessageWithArgs expectedWarnMessage(T args) {
    Assert.fail("No warning test scenario expected for this validator");
    return null;
  }

  /**
   * Returns all expected Messages to be generated under this success case.
   * This set should contain all messages that are expected in ALL returned
   * validators.
   * <p>
   * <strong>Note</strong>: This method should always return at least one
   * message in the set.
   */
  protected Set<MessageWithArgs> expectedSuccessMessages(T args) {
    return ImmutableSet.of(expectedSuccessMessage(args));
  }

  /**
   * Returns a single Success Message expected from this validator. By default
   * this is the only message returned by expectedSuccessMessages.
   * <p>
   * <strong>Note</strong>: either this method or expectedSuccessMessages must
   * be overridden
   */
  protected MessageWithArgs expectedSuccessMessage(T args) {
    Assert.fail("No success test scenario expected for this validator");
    return null;
  }

  @After
  public void teardown() {
    // Clears the database after each test so data from one scenario cannot leak into the next.
    cleanDatabase();
  }

  /**
   * Returns null only when expectedState is null and the validator produced nothing; otherwise
   * every validation must match expectedState and refer to the validator's own param spec.
   */
  protected Set<Validation> check(ValidationContext context,
      Validation.ValidationState expectedState) {
    // First get the validator.
    final AbstractParamSpecValidator<?> validator = getValidator();

    // Now get list of validation messages from the validator.
    final Collection<Validation> vs = validator.validate(shr, context);
    // A null expected state means the validator must return no validations at all.
    if (expectedState == null) {
      final Validation v = Iterables.getFirst(vs, null);
      if (v == null) {
        // No validations returned as expected
        return null;
      } else {
        // First validation returned is just to give more info about the failure
        Assert.fail("Expected no validations. First validation message: "
            + v.getMessage());
      }
    }

    // Here is where we start our error case checks
    Assert.assertNotEquals(String.format("Expected at least one %s validation",
        expectedState), vs.size(), 0);
    for (Validation v : vs) {
      Assert.assertEquals(expectedState, v.getState());
      Assert.assertEquals(validator.getParamSpec(),
          v.getContext().getParamSpec());
    }
    // Returns a copy as a set, so duplicate validations collapse before their messages are
    // compared.
    return ImmutableSet.copyOf(vs);
  }

  protected void checkMessages(Set<Validation> validations,
      Validation.ValidationState expectedState, T args) {
    final Set<MessageWithArgs> expectedMessages;
    // CHECK maps to the success messages; any other state is a misuse of the helper.
    switch (expectedState) {
    case ERROR:
      expectedMessages = expectedErrorMessages(args);
      break;
    case WARNING:
      expectedMessages = expectedWarnMessages(args);
      break;
    case CHECK:
      expectedMessages = expectedSuccessMessages(args);
      break;
    default:
      throw new IllegalStateException("Unrecognized ValidationState "
          + expectedState);
    }

    final Set<MessageWithArgs> actualMessages = Sets.newHashSet();
    for (Validation v : validations) {
      actualMessages.add(v.getMessageWithArgs());
    }
    // Set equality requires exactly the expected messages, with none missing and none extra.
    Assert.assertEquals(expectedMessages, actualMessages);
  }

  private void runTest(final String serviceName, final String groupName,
      final String roleName, final Validation.ValidationState expectedState,
      final T args) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        ValidationContext context = null;
        // The names given decide the scope: service only, role config group, or role; group and
        // role must not both be set.
        if (groupName == null && roleName == null) {
          // No groupName or roleName means testing Service-wide validation.
          final DbService service = cmfEM.findServiceByName(serviceName);
          context = ValidationContext.of(service);
        } else if (groupName != null) {
          // Testing Role Config Group validation.
          Assert.assertNull(
              "Test usage error. Both groupName and roleName are non-null",
              roleName);
          // Grab the corresponding service.
          final DbService service = cmfEM.findServiceByName(serviceName);
          // Grab the context for the given service and config group.
          context = ValidationContext.of(service,
              cmfEM.findRoleConfigGroupByName(groupName));
          Assert.assertNotNull("No Config Group found for service ["
              + serviceName + "] with name [" + groupName + "]", context);
        } else {
          // Testing Specific Role Instance validation.
          // Grab the corresponding Role
          final DbRole role = cmfEM.findRoleByName(roleName);
          context = ValidationContext.of(role);
        }

        final Set<Validation> vs = check(context, expectedState);
        // A null result means no validations were expected, so there are no messages to compare.
        if (vs != null) {
          checkMessages(vs, expectedState, args);
        }
      }
    });
  }

  /**
   * Tests the validation on the given Service.
   */
  protected void runServiceTest(Validation.ValidationState expectedState,
      String serviceName, T args) {
    runTest(serviceName, null, null, expectedState, args);
  }

  /**
   * Tests the validation on the given Role Config Group of the given Service.
   */
  protected void runRoleConfigGroupTest(
      Validation.ValidationState expectedState, String serviceName,
      String groupName, T args) {
    runTest(serviceName, groupName, null, expectedState, args);
  }

  /**
   * Tests the validation on the given Role.
   */
  protected void runRoleTest(Validation.ValidationState expectedState,
      String roleName, T args) {
    // A role name alone is enough, because the role is looked up by name only.
    runTest(null, null, roleName, expectedState, args);
  }
}
