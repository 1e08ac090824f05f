package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Parameter spec for configs to expose UI support for unsubscribing from notifications.
 * These configs should always be Boolean values and should always be optional.
 */
public class NotificationSuppressionParamSpec extends BooleanParamSpec {
  /**
   * When set, version support and hiddenness follow this spec instead of this one's own settings.
   */
  private final @Nullable ParamSpec<?> associatedParamSpec;

  public NotificationSuppressionParamSpec(Builder<?> builder) {
    super(builder);
    associatedParamSpec = builder.associatedParamSpec;
  }

  public ParamSpec<?> getAssociatedParamSpec() {
    return associatedParamSpec;
  }

  public static class Builder<S extends Builder<S>> extends BooleanParamSpec.Builder<S> {

    private ParamSpec<?> associatedParamSpec;

    private Builder() {
    }

    /**
     * If a paramSpec is passed in, the supported version and hiddenness of this paramSpec
     * will mirror those of the associated paramSpec.  This allows notification paramSpecs to
     * exist in only the versions where the usecase is supported, and be hidden in the UI
     * except at the place where the usecase is supported.
     */
    public Builder<S> setAssociatedParamSpec(ParamSpec<?> associatedParamSpec) {
      this.associatedParamSpec = associatedParamSpec;
      return this;
    }

    @Override
    public NotificationSuppressionParamSpec build() {
      return new NotificationSuppressionParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder();
  }

  /**
   * Returning false keeps suppression settings from getting suppression settings of their own.
   */
  @Override
  public boolean isSuppressible() {
    // Suppression configs cannot themselves be suppressed
    return false;
  }

  /**
   * Delegate to associatedParamSpec if one is provided.
   */
  @Override
  public boolean supportsVersion(Release version) {
    if (associatedParamSpec != null) {
      return associatedParamSpec.supportsVersion(version);
    }
    return super.supportsVersion(version);
  }

  /**
   * Delegate to associatedParamSpec if one is passed in.
   */
  @Override
  public boolean isHidden() {
    if (associatedParamSpec != null) {
      return associatedParamSpec.isHidden();
    }
    return super.isHidden();
  }

  /**
   * Boolean.parseBoolean treats null and anything other than "true" (any case) as false.
   */
  public static boolean isSuppressed(String paramSpecValue) {
    return Boolean.parseBoolean(paramSpecValue);
  }

  /**
   * Returns null when there is no config, or when the config was set at a different scope than
   * asked for, so an inherited value never appears at the wrong layer.
   */
  public static Boolean isSuppressed(@Nullable DbConfig config, Enums.ConfigScope configScope) {
    Preconditions.checkNotNull(configScope);
    if (config == null || config.getConfigScope() != configScope) {
      return null;
    }
    return isSuppressed(config.getValue());
  }
}
