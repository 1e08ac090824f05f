/*
 * Publishes the audit events for one configuration revision. handleCmfEmEvent loads the revision's
 * config changes through the revision DAO and repoints each change's entity references at the live
 * entities in the given entity manager, using the replaceHistoricalReferences overloads and
 * getCurrentEntity. It drops any change whose related entity no longer exists. The remaining
 * changes are grouped by owning service or config container, and one EV_REVISION_CREATED event is
 * published per group. The user name, message, revision and publisher are fixed at construction
 * and reused for every event.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRevision;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.SupportedLocale;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transaction handler which creates an audit revision entry.
 *
 */
public class AuditRevisionCommitHandler implements CmfEntityManager.CmfEMEventHandler {

  private static final Logger LOG =
      LoggerFactory.getLogger(AuditRevisionCommitHandler.class);

  private final String msg;
  private final AuditEventPublisher eventPublisher;
  private final String loggedInUser;
  private final DbRevision revision;
  private final ServiceHandlerRegistry serviceHandlerRegistry;

  public AuditRevisionCommitHandler(DbUser user, String msg,
                                    DbRevision revision,
                                    SupportedLocale locale,
                                    EventStorePublishAPI publishAPI,
                                    ServiceHandlerRegistry serviceHandlerRegistry) {
    // A null user is allowed, and every event this handler publishes then carries a null user
    // name.
    this.loggedInUser = user == null ? null : user.getName();
    this.msg = msg;
    this.revision = revision;
    this.eventPublisher = new AuditEventPublisher(publishAPI, locale);
    this.serviceHandlerRegistry = serviceHandlerRegistry;
  }

  @Override
  public void handleCmfEmEvent(CmfEntityManager cmfEM) {
    DbRevisionDao dao = cmfEM.getRevisionDao();

    // Changes come back keyed by revision detail; the loop below reads only the values and expects
    // at most one key.
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbConfig>> allChanges =
        dao.getChanges(revision.getId(), DbRevisionDao.ChangeClass.CONFIG);
    // HashMultimap keeps each distinct change only once under a key, so equal changes for the same
    // service or container are counted once.
    Multimap<DbService, DbRevisionDao.Change<DbConfig>> serviceChanges =
        HashMultimap.create();
    Multimap<DbConfigContainer, DbRevisionDao.Change<DbConfig>> containerChanges =
        HashMultimap.create();

    // With no detail key, the loop runs over the empty default and nothing is published; more than
    // one key makes getOnlyElement throw IllegalArgumentException.
    for (DbRevisionDao.Change<DbConfig> change : Iterables.getOnlyElement(
        allChanges.asMap().values(),
        Collections.<DbRevisionDao.Change<DbConfig>>emptySet())) {
      // Replace historical references with the one in the current
      // EntityManager to guarantee freshness.
      DbBase gone = replaceHistoricalReferences(cmfEM, change);
      // A non-null result means a referenced entity was deleted, and the change may already have
      // been partly repointed, so it is dropped instead of being grouped.
      if (gone != null) {
        LOG.info("Ignoring change, related entity is gone: {}", gone);
        continue;
      }

      DbConfig prev = change.getPrev();
      DbConfig cur = change.getEntity();
      // Use the previous value if we're removing something.
      DbConfig notNullConfig = prev != null ? prev : cur;
      // The scope picks the grouping key: CONFIG_CONTAINER uses the config's container and HOST
      // uses the host's container, while ROLE, ROLE_CONFIG_GROUP and SERVICE all resolve to the
      // owning service. For example, a role-scoped change lands under that role's service.
      Enums.ConfigScope scope = notNullConfig.getConfigScope();
      switch (scope) {
        case CONFIG_CONTAINER:
          containerChanges.put(notNullConfig.getConfigContainer(), change);
          break;
        case HOST:
          containerChanges.put(notNullConfig.getHost().getConfigContainer(), change);
          break;
        case ROLE:
          serviceChanges.put(notNullConfig.getRole().getService(), change);
          break;
        case ROLE_CONFIG_GROUP:
          serviceChanges.put(notNullConfig.getRoleConfigGroup().getService(), change);
          break;
        case SERVICE:
          serviceChanges.put(notNullConfig.getService(), change);
          break;
        case EXTERNAL_ACCOUNT:
          // Skip this case.
          break;
        default:
          LOG.warn("Found config with unknown scope ({}), skipping", scope);
          break;
      }
    }

    // Produces one event per service, naming the service and its type, with alertable info built
    // from all of that service's changes together.
    for (Map.Entry<DbService, Collection<DbRevisionDao.Change<DbConfig>>> e : serviceChanges.asMap().entrySet()) {
      DbService service = e.getKey();
      Collection<DbRevisionDao.Change<DbConfig>> changes = e.getValue();
      eventPublisher.publishRevisionEvent(loggedInUser, msg, service.getName(), service.getServiceType(),
          revision.getId(), EventCode.EV_REVISION_CREATED,
          ConfigUpdateAlertHelper.getConfigUpdateAlertableInfo(service, null, changes,
              serviceHandlerRegistry));
    }

    // Container events pass null service name and type; the container itself goes to the alert
    // helper instead.
    for (Map.Entry<DbConfigContainer, Collection<DbRevisionDao.Change<DbConfig>>> e : containerChanges
        .asMap().entrySet()) {
      DbConfigContainer container = e.getKey();
      Collection<DbRevisionDao.Change<DbConfig>> changes = e.getValue();
      eventPublisher.publishRevisionEvent(loggedInUser, msg, null, null,
          revision.getId(), EventCode.EV_REVISION_CREATED,
          ConfigUpdateAlertHelper.getConfigUpdateAlertableInfo(null, container,
              changes, serviceHandlerRegistry));
    }


  }

  /**
   * Replaces references to historical entities with a fresh version in the
   * current {@link CmfEntityManager} who triggered this config change event.
   * This handler will run in the same transaction and it will not matter that
   * some entity does not exist anymore, so that case is treated specially.
   *
   * @return the entity which was removed, if one exists.
   */
  private DbBase replaceHistoricalReferences(CmfEntityManager cmfEM, DbRevisionDao.Change<DbConfig> change) {
    // The previous version is repointed before the current one, and the first missing entity found
    // ends the work, so the current version is then left untouched.
    if (change.getPrev() != null) {
      DbBase gone = replaceHistoricalReferences(cmfEM, change.getPrev());
      if (gone != null) {
        return gone;
      }
    }
    if (change.getEntity() != null) {
      DbBase gone = replaceHistoricalReferences(cmfEM, change.getEntity());
      if (gone != null) {
        return gone;
      }
    }
    return null;
  }

  /**
   * References are resolved in a fixed order: service, role config group, role, container, host.
   * Each is replaced on the config in place. On the first missing entity the method returns it and
   * leaves all later references historical; for example, a deleted role is returned while the
   * container and host keep their old objects.
   */
  private DbBase replaceHistoricalReferences(CmfEntityManager cmfEM, DbConfig config) {
    DbService hService = config.getService();
    DbService cService = getCurrentEntity(cmfEM, DbService.class, hService);
    // A null historical reference looks up nothing, so the setter just writes null back.
    if (hService != null && cService == null) {
      return hService;
    }
    config.setService(cService);

    DbRoleConfigGroup hRCG = config.getRoleConfigGroup();
    DbRoleConfigGroup cRCG = getCurrentEntity(cmfEM, DbRoleConfigGroup.class, hRCG);
    if (hRCG != null && cRCG == null) {
      return hRCG;
    }
    config.setRoleConfigGroup(cRCG);

    DbRole hRole = config.getRole();
    DbRole cRole = getCurrentEntity(cmfEM, DbRole.class, hRole);
    if (hRole != null && cRole == null) {
      return hRole;
    }
    config.setRole(cRole);

    DbConfigContainer hContainer = config.getConfigContainer();
    DbConfigContainer cContainer = getCurrentEntity(cmfEM, DbConfigContainer.class, hContainer);
    if (hContainer != null && cContainer == null) {
      return hContainer;
    }
    config.setConfigContainer(cContainer);

    DbHost hHost = config.getHost();
    DbHost cHost = getCurrentEntity(cmfEM, DbHost.class, hHost);
    if (hHost != null && cHost == null) {
      return hHost;
    }
    config.setHost(cHost);

    return null;
  }

  private <T extends DbBase> T getCurrentEntity(CmfEntityManager cmfEM, Class<T> clazz,
      T historical) {
    // Lookup is by id only; a null historical reference returns null without querying.
    return historical != null ? cmfEM.findEntityById(clazz, historical.getId()) : null;
  }

}
