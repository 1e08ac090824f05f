/*
 * A string parameter spec whose builder always marks it as sensitive.
 */
package com.wellerix.cmf.service.config;

public class PasswordParamSpec extends StringParamSpec {

  protected PasswordParamSpec(PasswordParamSpec.Builder<?> builder) {
    super(builder);
  }

  public static class Builder<S extends PasswordParamSpec.Builder<S>>
        extends StringParamSpec.Builder<S> {

    @Override
    public PasswordParamSpec build() {
      // Calls the parent's sensitive directly because the override below throws for every
      // argument; this is the only way the flag gets set.
      super.sensitive(true);
      return new PasswordParamSpec(this);
    }

    @Override
    public S sensitive(boolean value) {
      // Both true and false throw, so callers can neither set nor clear sensitivity on this
      // builder.
      if (value) {
        throw new IllegalStateException(PasswordParamSpec.class.getName()
            + " is already sensitive.");
      } else {
        throw new IllegalStateException(PasswordParamSpec.class.getName()
            + " should really be sensitive.");
      }
    }
  }

  public static PasswordParamSpec.Builder<?> builder() {
    return new PasswordParamSpec.Builder<>();
  }
}
