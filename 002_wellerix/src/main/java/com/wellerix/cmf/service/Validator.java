package com.wellerix.cmf.service;

import com.wellerix.cmf.notification.NotificationProducer;

import java.util.Collection;

/**
 * A Validator generates a list of {@link Validation} objects when necessary
 * for a given {@link ValidationContext}.
 *
 * The Validator is responsible for producing Validations and {@link
 * com.wellerix.cmf.notification.Notification}s associated with each one.
 * <p>
 * To implement a validator, clients need to write a class that provides
 * {@link Validator#validate(ServiceHandlerRegistry, ValidationContext)},
 * handling being called on a generic ValidationContext.
 * </p>
 * For example, suppose you wanted to do something for each host in the
 * cluster. You would write a Validator like so:
 *
 * <code>
 * public class MyValidator implements Validator {
 *
 *   public Collection<Validation> validate(ServiceHandlerRegistry shr,
 *       ValidationContext ctx) {
 *     if (ctx.getLevel() != Enums.ConfigScope.CLUSTER) {
 *       return Collections.emptyList();
 *     }
 *
 *     // Otherwise generate a Validation for each DbHost in the cluster.
 *
 *     List<Validation> vs = Lists.newArrayList();
 *     DbCluster cluster = ctx.getCluster();
 *
 *     for (DbHost h : cluster.getHosts()) {
 *       // Generate a validation here...
 *     }
 *
 *     return vs;
 *   }
 * }
 * </code>
 */
public interface Validator extends NotificationProducer {

  /**
   * Declares a method to handle being called on a context with a given list of
   * Validations.
   *
   * @param shr The service handler registry to query for extra handler
   *  information
   * @param ctx The context at which the Validations will occur.
   *
   * @return A list of validations for this validator.
   */
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext ctx);

  // A validator that gives only validate() raises configuration notifications
  // under no producer id: it has no suppression parameter, and no display name
  // or description of its own.

  @Override
  default NotificationType getType() {
    return NotificationType.CONFIG;
  }

  @Override
  default String getNotificationProducerId() {
    return NO_ID;
  }

  @Override
  default String getDisplayName() {
    return null;
  }

  @Override
  default String getDescription() {
    return null;
  }

  @Override
  default boolean isSuppressible() {
    return false;
  }
}
