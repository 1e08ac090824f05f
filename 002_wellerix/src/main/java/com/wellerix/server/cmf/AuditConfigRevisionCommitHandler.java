/*
 * Publishes an audit event for a newly created config revision when invoked with a
 * CmfEntityManager. The user name, message, owner, previous revision and a locale-bound publisher
 * are captured at construction. Validations, the all-hosts container and the owner's current
 * revision are read only at invocation. Only host config containers and services produce an event;
 * owners in any other context are ignored.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigRevision;
import com.wellerix.cmf.model.DbConfigRevisionOwner;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.web.cmf.ControllerUtils;

/**
 * CmfEM commit handler that publishes an audit event for a new config revision
 *
 */

public class AuditConfigRevisionCommitHandler implements CmfEntityManager.CmfEMEventHandler {

  private final String msg;
  private final AuditEventPublisher eventPublisher;
  private final String loggedInUser;
  private final DbConfigRevisionOwner owner;
  private final DbConfigRevision previousConfig;
  private final ServiceHandlerRegistry serviceHandlerRegistry;

  public AuditConfigRevisionCommitHandler(DbUser user, String msg,
      DbConfigRevisionOwner owner, DbConfigRevision previousConfig,
      SupportedLocale locale,
      EventStorePublishAPI publishAPI,
      ServiceHandlerRegistry serviceHandlerRegistry) {
    // Only the name is kept, so user must be non-null here; the DbUser object itself is not
    // retained.
    this.loggedInUser = user.getName();
    this.msg = msg;
    this.owner = owner;
    this.previousConfig = previousConfig;
    this.eventPublisher = new AuditEventPublisher(publishAPI, locale);
    this.serviceHandlerRegistry = serviceHandlerRegistry;
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    // The owner's context selects both the event kind and the cast; CONFIG_CONTAINER means the
    // owner is treated as a DbConfigContainer.
    if (owner.getContext() == DbConfigRevisionOwner.Context.CONFIG_CONTAINER) {
      DbConfigContainer hostsConfigContainer = (DbConfigContainer)owner;
      ValidationCollection validationCollection = ControllerUtils.getAllHostsValidations(
          serviceHandlerRegistry, cmfEM);
      DbConfigContainer allHostsConfigContainer = cmfEM.findConfigContainerByType(
          Enums.ConfigContainerType.ALL_HOSTS);

      // The current revision is read from the owner at this point, so the event pairs
      // previousConfig with whatever revision the owner holds when the handler runs.
      eventPublisher.publishHostConfigRevisionEvent(loggedInUser, msg,
          hostsConfigContainer.getConfigTypeEnum().toString(),
          previousConfig, owner.getCurrentConfigRevision(),
          EventCode.EV_HOST_CONFIG_REVISION_CREATED,
          ConfigUpdateAlertHelper.getHostConfigUpdateAlertInfo(owner, previousConfig,
              validationCollection, allHostsConfigContainer));
    } else if (owner.getContext() == DbConfigRevisionOwner.Context.SERVICE) {
      DbService service = (DbService)owner;
      // Service validations come from the service alone, unlike the host branch, which needs the
      // entity manager for the all-hosts validations and container.
      ValidationCollection validationCollection = ControllerUtils.getAllValidations(
          serviceHandlerRegistry, service);

      eventPublisher.publishServiceConfigRevisionEvent(loggedInUser, msg,
          service.getName(), service.getServiceType(),
          previousConfig, owner.getCurrentConfigRevision(),
          EventCode.EV_SERVICE_CONFIG_REVISION_CREATED,
          ConfigUpdateAlertHelper.getServiceConfigUpdateAlertInfo(owner, previousConfig,
               validationCollection));
    }
  }
}
