/*
 * Defines a fixed set of notification producers as static constants, each an id plus a
 * suppressible flag, and gathers them in ACTIONABLE_METADATA. The display name and description are
 * looked up from I18n keys built from the lowercased id. Every producer reports the type CONFIG.
 */
package com.wellerix.server.cmf.actionables;

import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * A class used to represent two supported types of notifications - actionables
 * and suppressions.
 */
public class ActionableMetadata implements NotificationProducer {

  /**
   * Named booleans that make the constructor calls below readable.
   */
  public static final boolean SUPPRESSIBLE = true;
  public static final boolean NOT_SUPPRESSIBLE = false;

  public static final boolean SUPPRESSED = true;
  public static final boolean NOT_SUPPRESSED = false;

  private final String notificationProducerId;
  private final boolean isSuppressible;

  /**
   * Private, so the constants declared below are the only instances. The id must not be null.
   */
  private ActionableMetadata(String notificationProducerId,
      boolean isSuppressible) {
    Preconditions.checkNotNull(notificationProducerId);
    this.notificationProducerId = notificationProducerId;
    this.isSuppressible = isSuppressible;
  }

  @Override
  public boolean isSuppressible() {
    return isSuppressible;
  }

  @Override
  public String getNotificationProducerId() {
    return notificationProducerId;
  }

  @Override
  public String getDisplayName() {
    // Example: the id SCM_SERVER_RESTART looks up
    // config.common.actionable.scm_server_restart.display_name. The no-argument toLowerCase uses
    // the default locale.
    return I18n.t(String.format("config.common.actionable.%s.display_name",
        getNotificationProducerId().toLowerCase()));
  }

  @Override
  public String getDescription() {
    return I18n.t(String.format("config.common.actionable.%s.description",
        getNotificationProducerId().toLowerCase()));
  }

  @Override
  public NotificationType getType() {
    return NotificationType.CONFIG;
  }

  /*
   * Actionables
   */

  public static final ActionableMetadata SCM_SERVER_RESTART = new ActionableMetadata("SCM_SERVER_RESTART",
          SUPPRESSIBLE);
  /**
   * Among the constants, only SCM_SERVER_RESTART above and MIXED_PACKAGES_AND_PARCELS are created
   * suppressible.
   */
  public static final ActionableMetadata HOST_WITH_INVALID_CMGUID = new ActionableMetadata("HOST_WITH_INVALID_CMGUID",
          NOT_SUPPRESSIBLE);
  public static final ActionableMetadata HOST_WITH_INVALID_AGENT_UUID = new ActionableMetadata("HOST_WITH_INVALID_AGENT_UUID",
          NOT_SUPPRESSIBLE);
  public static final ActionableMetadata HOST_WITH_NAME_MISMATCH = new ActionableMetadata("HOST_WITH_NAME_MISMATCH",
          NOT_SUPPRESSIBLE);
  public static final ActionableMetadata MIXED_PACKAGES_AND_PARCELS = new ActionableMetadata("MIXED_PACKAGES_AND_PARCELS",
          SUPPRESSIBLE);
  public static final ActionableMetadata MISSING_HANDLER = new ActionableMetadata("MISSING_HANDLER",
          NOT_SUPPRESSIBLE);

  /*
   * Suppressions
   */

  public static final ActionableMetadata STALE_CLUSTER_CLIENT_CONFIGS = new ActionableMetadata("STALE_CLUSTER_CLIENT_CONFIGS",
          NOT_SUPPRESSIBLE);

  /**
   * Lists all seven constants, so a new constant must be added here as well. It is declared after
   * them because static fields initialize in textual order: placed earlier, it would see nulls,
   * and ImmutableList.of would throw.
   */
  public static ImmutableList<ActionableMetadata> ACTIONABLE_METADATA =
      ImmutableList.of(
        SCM_SERVER_RESTART,
        HOST_WITH_INVALID_CMGUID,
        HOST_WITH_INVALID_AGENT_UUID,
        HOST_WITH_NAME_MISMATCH,
        MIXED_PACKAGES_AND_PARCELS,
        MISSING_HANDLER,
        STALE_CLUSTER_CLIENT_CONFIGS);
}
