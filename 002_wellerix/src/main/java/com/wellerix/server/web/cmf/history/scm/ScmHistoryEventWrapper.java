/*
 * Turns one DbAudit row into the generic history event view. In wrap, entity-manager lookups
 * resolve the row's service, user, command, host and role ids into names once. The getters then
 * return those cached values or read the audit directly, so wrap must run first. Impersonator and
 * resource have no counterpart in this source and are always null, and the extra values map is
 * always empty.
 */
package com.wellerix.server.web.cmf.history.scm;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.history.HibernateHistoryEventWrapper;
import com.google.common.collect.Maps;

import java.util.Map;

public class ScmHistoryEventWrapper implements HibernateHistoryEventWrapper<DbAudit> {

  private DbAudit audit;
  private Long timestamp;

  private String username = null;
  private String service = null;
  private String command = null;
  private DbHost host = null;
  private String role = null;
  private String hostIpAddress = null;

  @Override
  public void wrap(DbAudit audit) {
    wrap(CmfEntityManager.currentCmfEntityManager(), audit);
  }

  @Override
  public void wrap(CmfEntityManager cmfEntityManager, DbAudit audit) {
    this.audit = audit;
    // The timestamp is the creation instant in epoch milliseconds.
    this.timestamp = audit.getCreatedInstant().getMillis();

    // Each id below follows the same rule: a null id, or an entity the lookup does not find,
    // leaves the matching field unchanged, which is null on a new wrapper.
    Long serviceId = audit.getServiceId();
    if (serviceId != null) {
      DbService eventService = cmfEntityManager.findService(serviceId);
      if (eventService != null) {
        service = eventService.getName();
      }
    }

    Long actingUserId = audit.getActingUserId();
    if (actingUserId != null) {
      DbUser actingUser = cmfEntityManager.findUser(actingUserId);
      if (actingUser != null) {
        username = actingUser.getName();
      }
    }

    Long commandId = audit.getCommandId();
    if (commandId != null) {
      DbCommand eventCommand = cmfEntityManager.findCommand(commandId);
      if (eventCommand != null) {
        // Command names are upper-cased, so "restart" becomes "RESTART".
        command = eventCommand.getName().toUpperCase();
      }
    }

    Long hostId = audit.getHostId();
    if (hostId != null) {
      // The host entity is kept, but only its IP address is exposed, through getHostIpAddress.
      host = cmfEntityManager.findHost(hostId);
      if (host != null) {
        hostIpAddress = host.getIpAddress();
      }
    }

    Long roleId = audit.getRoleId();
    if (roleId != null) {
      DbRole dbRole = cmfEntityManager.findRole(roleId);
      if (dbRole != null) {
        role = dbRole.getName();
      }
    }

  }

  @Override
  public Long getTimestamp() {
    return timestamp;
  }

  @Override
  public String getService() {
    return service;
  }

  public String getRole() {
    return role;
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public String getImpersonator() {
    return null;
  }

  @Override
  public String getCommand() {
    return command;
  }

  @Override
  public String getIpAddress() {
    // This is the address recorded on the audit itself, distinct from the host address resolved in
    // wrap.
    return audit.getIpAddress();
  }

  @Override
  public String getResource() {
    return null;
  }

  public String getHostIpAddress() {
    return hostIpAddress;
  }

  public String getMessage() {
    return audit.getMessage();
  }

  @Override
  public boolean getAllowed() {
    return audit.isAllowed();
  }

  @Override
  public String getOperationText() {
    // Returns the same audit message that getMessage returns.
    return audit.getMessage();
  }

  @Override
  public Map<String, String> getExtraValues() {
    return Maps.newHashMap();
  }

}
