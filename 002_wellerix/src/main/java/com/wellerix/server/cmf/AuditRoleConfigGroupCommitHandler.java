/*
 * Audits an event on a role config group by reusing the service handler's fields for the group's
 * owning service. It adds the group name and role type and overrides handleCmfEmEvent to publish a
 * role-config-group event in place of the service event.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;

public class AuditRoleConfigGroupCommitHandler extends AuditServiceCommitHandler
    implements CmfEntityManager.CmfEMEventHandler {

  private final String groupName;
  private final String roleType;

  /**
   * See {@link AuditServiceCommitHandler} for constructor params documentation.
   */
  public AuditRoleConfigGroupCommitHandler(DbUser user,
      DbRoleConfigGroup group, EventCode eventCode, SupportedLocale locale,
      EventStorePublishAPI publishAPI, String... args) {
    // The group is dereferenced before any field is set, so a null group throws
    // NullPointerException here.
    super(user, group.getService(), eventCode, locale, publishAPI, args);
    groupName = group.getName();
    roleType = group.getRoleType();
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    eventPublisher.publishAuditRoleConfigGroupEvent(userName, serviceName,
        serviceType, groupName, roleType, eventCode, args);
  }
}
