package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigRevision;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRevision;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;

import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;
import org.hibernate.envers.query.criteria.AuditDisjunction;
import org.joda.time.Instant;

/**
 * Reads the history that Envers keeps of the audited entities: the revisions that changed a
 * service or a config container, the changes of a revision, and configs as they were. Revisions
 * are returned newest first.
 */
public class DbRevisionDao {

  /** How an entity changed in a revision. */
  public enum ChangeType {
    ADD,
    MOD,
    DEL
  }

  /** The kinds of entities whose changes can be read. */
  public enum ChangeClass {
    CONFIG(DbConfig.class),
    ROLE(DbRole.class),
    ROLE_CONFIG_GROUP(DbRoleConfigGroup.class);

    private final Class<? extends DbBase> entityClass;

    private ChangeClass(Class<? extends DbBase> entityClass) {
      this.entityClass = entityClass;
    }

    public Class<? extends DbBase> getEntityClass() {
      return entityClass;
    }
  }

  /**
   * A revision, with the service or config container it was read for (null for neither).
   */
  public static class RevisionDetail {
    private final DbRevision rev;
    private final DbService service;
    private final DbConfigContainer container;

    public RevisionDetail(DbRevision rev, DbService service, DbConfigContainer container) {
      this.rev = rev;
      this.service = service;
      this.container = container;
    }

    public DbRevision getRev() {
      return rev;
    }

    public DbService getService() {
      return service;
    }

    public DbConfigContainer getContainer() {
      return container;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof RevisionDetail)) {
        return false;
      }
      RevisionDetail other = (RevisionDetail) obj;
      return Objects.equal(rev.getId(), other.rev.getId())
          && Objects.equal(service, other.service)
          && Objects.equal(container, other.container);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(rev.getId(), service, container);
    }

    @Override
    public String toString() {
      return Objects.toStringHelper(this).add("rev", rev).add("service", service)
          .add("container", container).toString();
    }
  }

  /**
   * One change of an entity: the entity after it (null for a delete) and before it (null for an
   * add).
   */
  public static class Change<T> {
    private final ChangeType type;
    private final T entity;
    private final T prev;

    public Change(ChangeType type, T entity, T prev) {
      this.type = type;
      this.entity = entity;
      this.prev = prev;
    }

    public ChangeType getType() {
      return type;
    }

    public T getEntity() {
      return entity;
    }

    public T getPrev() {
      return prev;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Change)) {
        return false;
      }
      Change<?> other = (Change<?>) obj;
      return type == other.type && Objects.equal(entity, other.entity)
          && Objects.equal(prev, other.prev);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(type, entity, prev);
    }

    @Override
    public String toString() {
      return Objects.toStringHelper(this).add("type", type).add("entity", entity)
          .add("prev", prev).toString();
    }
  }

  private final EntityManager em;

  public DbRevisionDao(EntityManager em) {
    this.em = em;
  }

  private AuditReader reader() {
    return AuditReaderFactory.get(em);
  }

  // Revisions

  /**
   * The revisions that changed the configs of the service (its own, its groups' and its roles'),
   * its roles or its role config groups, and were made in [startTime, endTime); -1 leaves a
   * bound open.
   */
  public List<RevisionDetail> getRevisions(DbService service, long startTime, long endTime) {
    Set<Number> revs = Sets.newHashSet();
    revs.addAll(revisionNumbers(DbConfig.class,
        AuditEntity.relatedId("service").eq(service.getId())));
    revs.addAll(revisionNumbers(DbRole.class,
        AuditEntity.relatedId("service").eq(service.getId())));
    // A group belongs to the service through one of the service's config revisions.
    if (!service.getConfigRevisions().isEmpty()) {
      AuditDisjunction ofService = AuditEntity.disjunction();
      for (DbConfigRevision configRevision : service.getConfigRevisions()) {
        ofService.add(AuditEntity.relatedId("configRevision").eq(configRevision.getId()));
      }
      revs.addAll(revisionNumbers(DbRoleConfigGroup.class, ofService));
    }
    return details(revs, service, null, startTime, endTime);
  }

  /**
   * The revisions of all the services, newest first.
   */
  public List<RevisionDetail> getRevisions(Collection<DbService> services, long startTime,
      long endTime) {
    List<RevisionDetail> ret = Lists.newArrayList();
    for (DbService s : services) {
      ret.addAll(getRevisions(s, startTime, endTime));
    }
    Collections.sort(ret, (a, b) -> Long.compare(b.getRev().getId(), a.getRev().getId()));
    return ret;
  }

  /**
   * The revisions that changed the configs of the container and were made in
   * [startTime, endTime); -1 leaves a bound open.
   */
  public List<RevisionDetail> getRevisions(DbConfigContainer container, long startTime,
      long endTime) {
    Set<Number> revs = Sets.newHashSet();
    revs.addAll(revisionNumbers(DbConfig.class,
        AuditEntity.relatedId("configContainer").eq(container.getId())));
    return details(revs, null, container, startTime, endTime);
  }

  /**
   * The newest revision of the service that a user made (internal revisions are skipped), or
   * null.
   */
  public RevisionDetail getCurrentRevision(DbService service) {
    return firstExternal(getRevisions(service, -1, -1));
  }

  public RevisionDetail getCurrentRevision(DbConfigContainer container) {
    return firstExternal(getRevisions(container, -1, -1));
  }

  private static RevisionDetail firstExternal(List<RevisionDetail> rds) {
    for (RevisionDetail rd : rds) {
      if (!DbRevision.isInternal(rd.getRev().getMessage())) {
        return rd;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private List<Number> revisionNumbers(Class<?> clazz,
      org.hibernate.envers.query.criteria.AuditCriterion criterion) {
    return reader().createQuery().forRevisionsOfEntity(clazz, false, true)
        .add(criterion)
        .addProjection(AuditEntity.revisionNumber().distinct())
        .getResultList();
  }

  /**
   * Throws IllegalArgumentException when both bounds are set and the end is before the start.
   */
  private List<RevisionDetail> details(Set<Number> revNums, DbService service,
      DbConfigContainer container, long startTime, long endTime) {
    Preconditions.checkArgument(startTime == -1 || endTime == -1 || startTime <= endTime,
        "End time %s is before start time %s", endTime, startTime);
    TreeSet<Long> sorted = Sets.newTreeSet();
    for (Number n : revNums) {
      sorted.add(n.longValue());
    }
    List<RevisionDetail> ret = Lists.newArrayList();
    for (Long revNum : sorted.descendingSet()) {
      DbRevision rev = em.find(DbRevision.class, revNum);
      long t = rev.getCreatedInstant().getMillis();
      if ((startTime != -1 && t < startTime) || (endTime != -1 && t >= endTime)) {
        continue;
      }
      ret.add(new RevisionDetail(rev, service, container));
    }
    return ret;
  }

  // Changes

  /**
   * The changes of the class that belong to the service, in the revision (or in all revisions
   * for -1), newest first.
   */
  public <T extends DbBase> Multimap<RevisionDetail, Change<T>> getChanges(DbService service,
      long revId, ChangeClass changeClass) {
    AuditQuery q = changesQuery(changeClass, revId);
    if (changeClass != ChangeClass.ROLE_CONFIG_GROUP) {
      q.add(AuditEntity.relatedId("service").eq(service.getId()));
    }
    return changes(q, changeClass, service, null, -1);
  }

  /**
   * The changes of the class that belong to the container, in the revision (or in all
   * revisions for -1), newest first.
   */
  public <T extends DbBase> Multimap<RevisionDetail, Change<T>> getChanges(
      DbConfigContainer container, long revId, ChangeClass changeClass) {
    AuditQuery q = changesQuery(changeClass, revId);
    q.add(AuditEntity.relatedId("configContainer").eq(container.getId()));
    return changes(q, changeClass, null, container, -1);
  }

  /**
   * The changes of the class in the revision (or in all revisions for -1), whatever owns them,
   * newest first.
   */
  public <T extends DbBase> Multimap<RevisionDetail, Change<T>> getChanges(long revId,
      ChangeClass changeClass) {
    return changes(changesQuery(changeClass, revId), changeClass, null, null, -1);
  }

  /**
   * The newest config changes of any owner, at most limit of them (-1 for all).
   */
  public <T extends DbBase> Multimap<RevisionDetail, Change<T>> getChanges(int limit) {
    return changes(changesQuery(ChangeClass.CONFIG, -1), ChangeClass.CONFIG, null, null, limit);
  }

  private AuditQuery changesQuery(ChangeClass changeClass, long revId) {
    AuditQuery q = reader().createQuery()
        .forRevisionsOfEntity(changeClass.getEntityClass(), false, true);
    if (revId != -1) {
      q.add(AuditEntity.revisionNumber().eq(revId));
    }
    q.addOrder(AuditEntity.revisionNumber().desc());
    q.addOrder(AuditEntity.id().desc());
    return q;
  }

  @SuppressWarnings("unchecked")
  private <T extends DbBase> Multimap<RevisionDetail, Change<T>> changes(AuditQuery q,
      ChangeClass changeClass, DbService service, DbConfigContainer container, int limit) {
    Multimap<RevisionDetail, Change<T>> ret = LinkedHashMultimap.create();
    int n = 0;
    for (Object row : q.getResultList()) {
      if (limit != -1 && n >= limit) {
        break;
      }
      Object[] r = (Object[]) row;
      T entity = (T) r[0];
      DbRevision rev = (DbRevision) r[1];
      RevisionType type = (RevisionType) r[2];
      if (service != null && changeClass == ChangeClass.ROLE_CONFIG_GROUP
          && !service.equals(((DbRoleConfigGroup) entity).getService())) {
        continue;
      }
      Change<T> change;
      switch (type) {
      case ADD:
        change = new Change<T>(ChangeType.ADD, entity, null);
        break;
      case MOD:
        change = new Change<T>(ChangeType.MOD, entity,
            (T) previous(changeClass.getEntityClass(), entity.getId(), rev.getId()));
        break;
      default:
        change = new Change<T>(ChangeType.DEL, null,
            (T) previous(changeClass.getEntityClass(), entity.getId(), rev.getId()));
        break;
      }
      ret.put(new RevisionDetail(rev, service, container), change);
      n++;
    }
    return ret;
  }

  private Object previous(Class<?> clazz, Long id, Long revId) {
    List<?> rows = reader().createQuery().forRevisionsOfEntity(clazz, true, false)
        .add(AuditEntity.id().eq(id))
        .add(AuditEntity.revisionNumber().lt(revId))
        .addOrder(AuditEntity.revisionNumber().desc())
        .setMaxResults(1)
        .getResultList();
    return Iterables.getFirst(rows, null);
  }

  // Past states

  /**
   * The newest revision made at or before the time, or null.
   */
  private Long revisionAt(long timestamp) {
    return em.createQuery("SELECT MAX(r.id) FROM " + DbRevision.class.getName() + " r"
        + " WHERE r.createdInstant <= :ts", Long.class)
        .setParameter("ts", new Instant(timestamp))
        .getSingleResult();
  }

  /**
   * The configs of the service as they were at the time (epoch millis).
   */
  @SuppressWarnings("unchecked")
  public List<DbConfig> getFullConfigs(DbService service, long timestamp) {
    Long rev = revisionAt(timestamp);
    if (rev == null) {
      return Lists.newArrayList();
    }
    return reader().createQuery().forEntitiesAtRevision(DbConfig.class, rev)
        .add(AuditEntity.relatedId("service").eq(service.getId()))
        .getResultList();
  }

  /**
   * The configs of the container as they were at the time (epoch millis).
   */
  @SuppressWarnings("unchecked")
  public List<DbConfig> getFullConfigs(DbConfigContainer container, long timestamp) {
    Long rev = revisionAt(timestamp);
    if (rev == null) {
      return Lists.newArrayList();
    }
    return reader().createQuery().forEntitiesAtRevision(DbConfig.class, rev)
        .add(AuditEntity.relatedId("configContainer").eq(container.getId()))
        .getResultList();
  }

  /**
   * The versions of the product that were activated on the cluster, newest activation first,
   * each once.
   */
  @SuppressWarnings("unchecked")
  public Set<String> getHistoricalParcelActivations(DbCluster cluster, String product) {
    List<DbCluster> states = reader().createQuery()
        .forRevisionsOfEntity(DbCluster.class, true, false)
        .add(AuditEntity.id().eq(cluster.getId()))
        .addOrder(AuditEntity.revisionNumber().desc())
        .getResultList();
    Set<String> ret = Sets.newLinkedHashSet();
    for (DbCluster c : states) {
      for (DbRelease r : c.getActivatedReleases()) {
        if (r.getProduct().equals(product)) {
          ret.add(r.getVersion());
        }
      }
    }
    return ret;
  }
}
