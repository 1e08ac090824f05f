package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

/**
 * Have order information for running a command's steps. An order includes
 * context information as well as dependencies.
 */
public class CmdStepOrderInfo {

  private final ConfigEvaluationContext context;
  private final CmdStepLocator locator;
  private final ImmutableSet<CmdStepLocator> dependencies;

  /**
   * Locate a cmd step in a dependency graph by its type locator and a String
   * based command identifier.
   */
  public static class CmdStepLocator {
    /**
     * May be null, in which case the context-scope check in the outer constructor is skipped.
     */
    private final ConfigLocator typeLocator;
    private final String cmdIdentifier;

    public CmdStepLocator(ConfigLocator typeLocator,
        String cmdIdentifier) {
      this.typeLocator = typeLocator;
      // The identifier is required, so equality never compares a null identifier.
      Preconditions.checkNotNull(cmdIdentifier);
      this.cmdIdentifier = cmdIdentifier;
    }

    public ConfigLocator getTypeLocator() {
      return typeLocator;
    }

    public String getCmdIdentifier() {
      return cmdIdentifier;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof CmdStepLocator)) {
        return false;
      }
      CmdStepLocator other = (CmdStepLocator) obj;
      return Objects.equal(typeLocator, other.typeLocator)
          && Objects.equal(cmdIdentifier, other.cmdIdentifier);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(typeLocator, cmdIdentifier);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("typeLocator", typeLocator)
          .add("cmdIdentifier", cmdIdentifier)
          .toString();
    }
  }

  /**
   * Create an order info with arguments. Note that context must be type wide
   * if the locator is for service level command, and in role scope otherwise.
   */
  public CmdStepOrderInfo(ConfigEvaluationContext context,
      CmdStepLocator locator, ImmutableSet<CmdStepLocator> dependencies) {
    // Service-level locators need a context without a role, role-level ones a context with a role;
    // a mismatch throws IllegalArgumentException.
    Preconditions.checkArgument(
        locator.getTypeLocator() == null
        || (locator.getTypeLocator().isServiceLevelConfig()
            == (context.getRole() == null)));
    this.context = context;
    this.locator = locator;
    // Null dependencies become an empty set, so callers never need a null check.
    this.dependencies = dependencies == null
        ? ImmutableSet.<CmdStepLocator>of()
        : dependencies;
  }

  public ConfigEvaluationContext getContext() {
    return context;
  }

  public CmdStepLocator getLocator() {
    return locator;
  }

  public ImmutableSet<CmdStepLocator> getDependencies() {
    return dependencies;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("context", context)
        .add("locator", locator)
        .add("dependencies", dependencies)
        .toString();
  }
}
