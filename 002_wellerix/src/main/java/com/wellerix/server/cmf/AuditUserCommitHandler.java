/*
 * Publishes an audit event about a change to a user. At construction the constructor resolves a
 * single translated role label for the target user through getLabelId and I18n. handleCmfEmEvent
 * then sends the two user names, that label and the event code, and does not read the entity
 * manager.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

/**
 * Publishes audit event related to user data, role updates.
 *
 */
public class AuditUserCommitHandler implements CmfEntityManager.CmfEMEventHandler {

  private static final String EXTERNALLY_MANAGED = "label.userRole.role_externally_managed" ;

  private final String loggedInUserName;
  private final String targetUserName;
  private final String roleLabel;
  private final EventCode eventCode;
  private final AuditEventPublisher eventPublisher;

  public AuditUserCommitHandler(DbUser loggedInUser,
                                DbUser targetUser,
                                DbAuthRole role,
                                EventCode eventCode,
                                SupportedLocale locale,
                                EventStorePublishAPI publishAPI) {
    Preconditions.checkNotNull(loggedInUser);
    Preconditions.checkNotNull(targetUser);

    loggedInUserName = loggedInUser.getName();
    targetUserName = targetUser.getName();
    this.eventCode = eventCode;
    eventPublisher = new AuditEventPublisher(publishAPI, locale);
    String labelId = getLabelId(targetUser, role);
    // When no label id can be found, the event carries an empty string in place of a label.
    roleLabel = labelId == null ? "" : I18n.t(labelId);
  }

  /**
   * The label id is chosen in this order. An external user always gets the externally-managed key.
   * Otherwise the explicit role is used, then the target user's first auth role, and null is
   * returned when neither exists. A custom role is labelled by its base role. UserRole.valueOf
   * throws IllegalArgumentException for a name that is not a constant.
   */
  private String getLabelId(DbUser targetUser, DbAuthRole role) {
    if (targetUser.isExternalUser()) {
      return EXTERNALLY_MANAGED;
    } else if (role != null) {
      if (role.isCustom()) {
        return UserRole.valueOf(role.getBaseRoleId().getName()).getLabel();
      } else {
        return UserRole.valueOf(role.getName()).getLabel();
      }
    }

    // An empty role collection yields null here and not an exception.
    DbAuthRole first = Iterables.getFirst(targetUser.getImmutableAuthRole(), null);
    if (first == null) {
      return null;
    }
    if (first.isCustom()) {
      return UserRole.valueOf(first.getBaseRoleId().getName()).getLabel();
    }
    return UserRole.valueOf(first.getName()).getLabel();
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    eventPublisher.publishAuditUserEvent(loggedInUserName, targetUserName, roleLabel, eventCode);
  }
}
