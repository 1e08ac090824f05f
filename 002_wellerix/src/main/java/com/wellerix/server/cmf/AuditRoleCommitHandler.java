package com.wellerix.server.cmf;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;

/**
 * Publishes an audit event for a role using names captured at construction.
 */
public class AuditRoleCommitHandler implements CmfEntityManager.CmfEMEventHandler {

  private final String userName;
  private final String roleName;
  private final String roleType;
  private final String serviceName;
  private final String serviceType;
  private final EventCode eventCode;
  private final AuditEventPublisher eventPublisher;
  private final String hostname;
  private final String hostId;

  /**
   * Default constructor.
   *
   * @param user user associated with the event
   * @param role role associated with the event
   * @param service service associated with the event
   * @param host the host where the role resides
   * @param eventCode the code of the event
   * @param locale locale use to generate localized messages
   * @param publishAPI api used to publish localized messages
   */
  public AuditRoleCommitHandler(DbUser user, DbRole role, DbService service,
      DbHost host, EventCode eventCode, SupportedLocale locale,
      EventStorePublishAPI publishAPI) {

    // No null checks here: a null user, role, service or host fails at construction.
    userName = user.getName();
    roleName = role.getName();
    roleType = role.getRoleType();
    serviceName = service.getName();
    serviceType = service.getServiceType();
    hostname = host.getName();
    hostId = host.getHostId();
    this.eventCode = eventCode;
    eventPublisher = new AuditEventPublisher(publishAPI, locale);
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    // Uses only captured values; the entity manager argument is not used.
    eventPublisher.publishAuditRoleEvent(userName, roleName, roleType,
        serviceName, serviceType, hostname, hostId, eventCode);
  }
}
