/*
 * Captures a user's name and a command's role, service and host details when the handler is built,
 * then publishes one command-aborted audit event when the entity manager calls it back. The
 * constructor copies plain strings out of the database objects up front, so the callback works
 * from those strings alone. It uses only the passed-in publish API and locale, and the entity
 * manager given to the callback is ignored.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.SupportedLocale;
import com.google.common.base.Preconditions;

/**
 * AuditAbortCommandCommitHandler is a post-commit handler to log an audit event for a
 * command being aborted.
 *
 */
public class AuditAbortCommandCommitHandler implements CmfEntityManager.CmfEMEventHandler {
  /**
   * Every field is final and set in the constructor. A command with no role, service or host
   * leaves that pair null rather than failing.
   */
  private final String userName;

  private final AuditEventPublisher eventPublisher;
  private final String command;
  private final String serviceName;
  private final String serviceType;
  private final String roleName;
  private final String roleType;
  private final String hostName;
  private final String hostId;

  /**
   * Each argument is checked with checkNotNull, so a null argument throws NullPointerException
   * here and no handler is created.
   */
  public AuditAbortCommandCommitHandler(DbUser user,
                                        DbCommand command,
                                        SupportedLocale locale,
                                        EventStorePublishAPI publishAPI) {
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(command);
    Preconditions.checkNotNull(locale);
    Preconditions.checkNotNull(publishAPI);
    this.userName = user.getName();
    this.command = command.getName();
    this.eventPublisher = new AuditEventPublisher(publishAPI, locale);

    // Role, service and host are each optional on a command. Each branch fills its name/type pair,
    // or hostName/hostId, from the linked object, or sets both values to null.
    DbRole role = command.getRole();
    if (role != null) {
      this.roleName = command.getRole().getName();
      this.roleType = command.getRole().getRoleType();
    } else {
      this.roleName = null;
      this.roleType = null;
    }

    DbService service = command.getService();
    if (service != null) {
      this.serviceName = service.getName();
      this.serviceType = service.getServiceType();
    } else {
      this.serviceName = null;
      this.serviceType = null;
    }

    DbHost host = command.getHost();
    if (command.getHost() != null) {
      this.hostName = host.getName();
      this.hostId = host.getHostId();
    } else {
      this.hostName = null;
      this.hostId = null;
    }
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    // The event code is always EV_COMMAND_ABORTED, and the nullable role, service and host strings
    // go to the publisher unchanged.
    eventPublisher.publishAbortCommandEvent(
        userName,
        command,
        roleName,
        roleType,
        serviceName,
        serviceType,
        hostName,
        hostId,
        EventCode.EV_COMMAND_ABORTED);
  }
}
