package com.wellerix.cmf.service.config;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.notification.NotificationUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Helpers for creating notification suppression parameter definitions.
 */
public class NotificationParams {

  /**
   * Creates a required NotificationSuppressionParamSpec.Builder that is configured with the provided arguments.
   *
   * The provided arguments determine the display name, description, template name, and i18n key prefix
   */
  public static NotificationSuppressionParamSpec.Builder<?> createSuppressionParamSpecBuilder(
      NotificationUtils.NotificationEntityType entityType,
      NotificationProducer notificationProducer) {
    Preconditions.checkNotNull(notificationProducer);
    // The i18n prefix comes from the producer type name in lower case, e.g. a type named FOO gives
    // "config.common.foo_notification_suppression".
    return createSuppressionParamSpecBuilder(entityType, notificationProducer,
        String.format("config.common.%s_notification_suppression", notificationProducer.getType().name().toLowerCase()));
  }

  private static NotificationSuppressionParamSpec.Builder<?> createSuppressionParamSpecBuilder(NotificationUtils.NotificationEntityType entityType,
      NotificationProducer notificationProducer,
      String i18nKeyPrefix) {
    Preconditions.checkNotNull(entityType);
    Preconditions.checkNotNull(notificationProducer);
    Preconditions.checkNotNull(i18nKeyPrefix);
    // Every suppression param defaults to false, is required, and changing it does not bump the
    // config generation.
    return NotificationSuppressionParamSpec.builder()
        .templateName(NotificationUtils.getNotificationSuppressionTemplateName(entityType, notificationProducer))
        .i18nKeyPrefix(i18nKeyPrefix)
        .displayNameArguments(notificationProducer.getDisplayName())
        .descriptionArguments(notificationProducer.getDisplayName())
        .defaultValue(false)
        .displayGroupKey("label.filter.suppressions")
        .required(true)
        .changesIncreaseConfigGeneration(false);
  }

  /**
   * For the entityType, creates a required NotificationSuppressionParamSpec for each of the passed in
   * suppressible paramSpecs.
   */
  public static <T extends ParamSpec<?>> Set<NotificationSuppressionParamSpec> createSuppressionParamSpecs(
      NotificationUtils.NotificationEntityType entityType,
      Collection<T> paramSpecs) {
    Preconditions.checkNotNull(entityType);
    Preconditions.checkNotNull(paramSpecs);
    Set<NotificationSuppressionParamSpec> suppressionParams = Sets.newHashSet();
    for (T ps : paramSpecs) {
      // Param specs that are not suppressible get no suppression param; empty input or no
      // suppressible specs gives an empty set.
      if (!ps.isSuppressible()) {
        continue;
      }
      // Param specs all share one fixed i18n prefix instead of a per-type one, and inherit feature
      // and authority from the spec they suppress.
      suppressionParams.add(
          createSuppressionParamSpecBuilder(entityType, ps, "config.common.config_notification_suppression_param_spec")
              .feature(ps.getFeature())
              .authority(ps.getAuthority())
              .setAssociatedParamSpec(ps).build());
    }
    return suppressionParams;
  }

  /**
   * For the entityType, creates a required NotificationSuppressionParamSpec for each of the passed in
   * suppressible producers.
   *
   * Uses the passed in feature and authority to create all of the suppression param specs.
   */
  public static <T extends NotificationProducer> Set<NotificationSuppressionParamSpec> createSuppressionParamSpecs(
      NotificationUtils.NotificationEntityType entityType,
      @Nullable ProductState.Feature feature,
      String authority,
      Collection<T> producers) {
    Preconditions.checkNotNull(entityType);
    Preconditions.checkNotNull(authority);
    Preconditions.checkNotNull(producers);
    // Results go into a HashSet, so duplicate entries collapse by the spec's equality and
    // iteration order is not kept.
    Set<NotificationSuppressionParamSpec> suppressionParams = Sets.newHashSet();
    for (T producer : producers) {
      if (!producer.isSuppressible()) {
        continue;
      }
      // Every producer gets the same caller-supplied feature, which may be null, and the same
      // authority.
      suppressionParams.add(
          createSuppressionParamSpecBuilder(entityType, producer)
              .feature(feature)
              .authority(authority).build());
    }
    return suppressionParams;
  }
}
