package com.wellerix.server.cmf;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;

/**
 * Publishes a service audit event; subclasses reuse its protected fields and may publish a
 * different event.
 */
public class AuditServiceCommitHandler implements CmfEntityManager.CmfEMEventHandler {

  protected final String userName;
  protected final String serviceName;
  protected final String serviceType;
  protected final EventCode eventCode;
  protected final AuditEventPublisher eventPublisher;
  protected final String[] args;

  /**
   * Default constructor.
   *
   * @param user user associated with the event
   * @param service service associated with the event
   * @param eventCode the code of the event
   * @param locale locale use to generate localized messages
   * @param publishAPI api used to publish localized messages
   * @param args arguments for localized message
   */
  public AuditServiceCommitHandler(DbUser user, DbService service,
      EventCode eventCode, SupportedLocale locale, EventStorePublishAPI publishAPI,
      String... args) {
    // No null checks: a null user or service fails here with a null pointer.
    userName = user.getName();
    serviceName = service.getName();
    serviceType = service.getServiceType();
    this.eventCode = eventCode;
    eventPublisher = new AuditEventPublisher(publishAPI, locale);
    // The varargs array is kept as given, not copied.
    this.args = args;
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    eventPublisher.publishAuditServiceEvent(userName, serviceName, serviceType,
        eventCode, args);
  }
}
