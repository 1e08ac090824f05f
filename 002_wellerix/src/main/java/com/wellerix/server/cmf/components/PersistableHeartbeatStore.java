/*
 * Stores host, process and client-config heartbeats in a database through JPA, with one row per
 * owner id (or per client config and host pair), and removes stale rows. Every database access
 * goes through one of two wrapper functions built in the constructor. If a context entity manager
 * is current, the work joins it; otherwise a new entity manager and transaction are opened, then
 * committed for writes or rolled back for reads. Setters delete the matching rows when given null;
 * otherwise they stamp the owner ids onto the heartbeat and merge or persist it. Reaping first
 * collects stale ids in read-only transactions, then deletes them in separate committing
 * transactions of at most BATCH_SIZE ids each.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbClientConfigHeartbeat;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistable implementation of the {@link HeartbeatStore} interface. Needs to know when
 * operation is performed in read only mode so that we don't unintentionally end up with
 * modification to the database.
 */
public class PersistableHeartbeatStore implements HeartbeatStore {

  /**
   * Caps the ids bound into one DELETE in deleteStale, each batch in its own transaction; for
   * example, 250 stale ids give three batches of 100, 100 and 50.
   */
  private static final int BATCH_SIZE = 100;
  private static final Logger LOG = LoggerFactory.getLogger(PersistableHeartbeatStore.class);

  /**
   * Runs a callback in a transaction that may commit; runInTx casts its Object result back to the
   * caller's type.
   */
  private final Function<Function<EntityManager, ?>, ?> txFunc;
  /**
   * Runs a callback so that nothing it changes is committed when it opens its own transaction;
   * used by runInReadOnlyTx.
   */
  private final Function<Function<EntityManager, ?>, ?> readOnlyTxFunc;
  private final EntityManagerFactory emf;

  public PersistableHeartbeatStore(EntityManagerFactory emf) {
    this.emf = emf;
    // The read path joins the current context as it is, without checking its transaction state, so
    // reads there see that context's uncommitted changes.
    this.readOnlyTxFunc = del -> {
      CmfEntityManager currentCmf = CmfEntityManager.currentCmfEntityManager();
      if (currentCmf != null) {
        EntityManager em = currentCmf.getEntityManager();
        // Join the entity manager of the current context.
        return del.apply(em);
      }
      return executeInNewTransaction(del, true);
    };
    // When this joins a current context, it never commits; whoever owns that context's transaction
    // decides the outcome.
    this.txFunc = del -> {
      CmfEntityManager currentCmf = CmfEntityManager.currentCmfEntityManager();
      if (currentCmf != null) {
        EntityManager em = currentCmf.getEntityManager();
        // A commitable transaction cannot join one that is marked rollback-only.
        Preconditions.checkState(!em.getTransaction().getRollbackOnly(),
            "Requested a commitable transaction. " +
            "But the active transaction is marked readonly.");
        return del.apply(em);

      }
      // No context is current, so the callback runs in a fresh transaction that is committed
      // afterwards.
      return executeInNewTransaction(del, false);
    };
  }

  /**
   * From this call on, code reading HeartbeatStore.INSTANCE gets this database-backed store.
   */
  public void enableThisAsHeartbeatStore() {
    HeartbeatStore.INSTANCE.set(this);
  }

  /**
   * A host with a null id can match no row, so null is returned without running a query.
   */
  public DbHostHeartbeat getHostHeartbeat(DbHost host) {
    if (host.getId() == null) {
      return null;
    }
    return runInReadOnlyTx(em -> {
      String queryStr = "SELECT a "
          + "FROM " + DbHostHeartbeat.class.getName() + " a "
          + " WHERE a.hostId = (:hId)";
      TypedQuery<DbHostHeartbeat> query = em.createQuery(queryStr,
          DbHostHeartbeat.class);
      List<DbHostHeartbeat> resultList = query.setParameter("hId", host.getId())
          .getResultList();
      // Only the first row is returned; the query has no ORDER BY, so if several rows share a
      // hostId, which one comes back is not fixed.
      return resultList.isEmpty() ? null : resultList.iterator()
          .next();
    });
  }

  public void setHostHeartbeat(DbHost host, DbHostHeartbeat hb) {
    // A null host id makes this return silently, whereas the process and client-config setters
    // fail through checkNotNull.
    if (host.getId() == null) {
      return;
    }
    runInTx(em -> {
      // A null heartbeat deletes every row for this host with a bulk JPQL delete, which goes
      // straight to the database and does not update entities already loaded in a joined entity
      // manager.
      if (hb == null) {
        Query query = em.createQuery("DELETE FROM " + DbHostHeartbeat.class.getName() + " a WHERE a.hostId = (:hId)");
        query.setParameter("hId", host.getId());
        query.executeUpdate();
        return;
      }
      // The owner id is taken from the host argument, so the saved row always matches the lookup
      // in getHostHeartbeat.
      hb.setHostId(host.getId());
      // A managed instance, or one that already has an id, is merged, and a new one is persisted.
      if (em.contains(hb) || em.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(hb) != null) {
        em.merge(hb);
      } else {
        em.persist(hb);
      }
    });
  }

  public DbProcessHeartbeat getProcessHeartbeat(DbProcess dbProcess) {
    // A process without an id fails here with NullPointerException before any transaction is
    // opened.
    Preconditions.checkNotNull(dbProcess.getId());
    return runInReadOnlyTx(em -> {
      TypedQuery<DbProcessHeartbeat> query = em.createQuery(
          "SELECT a FROM " + DbProcessHeartbeat.class.getName() + " a WHERE a.processId = (:pId)",
          DbProcessHeartbeat.class);
      List<DbProcessHeartbeat> resultList = query.setParameter("pId", dbProcess.getId())
          .getResultList();
      return resultList.isEmpty() ? null : resultList.iterator()
          .next();
    });
  }

  public void setProcessHeartbeat(DbProcess dbProcess, DbProcessHeartbeat hb) {
    Preconditions.checkNotNull(dbProcess.getId());
    runInTx(em -> {
      if (hb == null) {
        Query query = em.createQuery("DELETE FROM " + DbProcessHeartbeat.class.getName() + " a WHERE a.processId = " +
            "(:pId)");
        query.setParameter("pId", dbProcess.getId());
        query.executeUpdate();
        return;
      }
      hb.setProcessId(dbProcess.getId());
      // Same rule as for hosts: a managed or already identified instance is merged, and a new one
      // is persisted.
      if (em.contains(hb) || em.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(hb) != null) {
        em.merge(hb);
      } else {
        em.persist(hb);
      }
    });
  }

  /**
   * Heartbeats are keyed by the pair of client config id and host id, so one config can have a
   * separate heartbeat on each host.
   */
  public DbClientConfigHeartbeat getClientConfigHeartbeat(DbClientConfig dbClientConfig, DbHost dbHost) {
    Preconditions.checkNotNull(dbClientConfig.getId());
    Preconditions.checkNotNull(dbHost.getId());
    return runInReadOnlyTx(em -> {
      TypedQuery<DbClientConfigHeartbeat> query = em.createQuery(
          "SELECT a " +
              "FROM " + DbClientConfigHeartbeat.class.getName() + " a" +
              " WHERE a.clientConfigId = (:ccId)" +
              " AND a.hostId = (:hId)",
          DbClientConfigHeartbeat.class);

      List<DbClientConfigHeartbeat> resultList = query
          .setParameter("ccId", dbClientConfig.getId())
          .setParameter("hId", dbHost.getId())
          .getResultList();
      return resultList.isEmpty() ? null : resultList.iterator()
          .next();
    });
  }

  public void setClientConfigHeartbeat(DbClientConfig dbClientConfig, DbHost dbHost, DbClientConfigHeartbeat hb) {
    Preconditions.checkNotNull(dbClientConfig.getId());
    Preconditions.checkNotNull(dbHost.getId());
    runInTx(em -> {
      if (hb == null) {
        Query query = em.createQuery(
            "DELETE FROM " + DbClientConfigHeartbeat.class.getName() + " a " +
                "WHERE a.clientConfigId = (:ccId) AND a.hostId = (:hId)");
        query.setParameter("ccId", dbClientConfig.getId())
            .setParameter("hId", dbHost.getId());
        query.executeUpdate();
        return;
      }
      // Both ids are set from the arguments, so the row matches the pair lookup in
      // getClientConfigHeartbeat.
      hb.setHostId(dbHost.getId());
      hb.setClientConfigId(dbClientConfig.getId());
      if (em.contains(hb) || em.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(hb) != null) {
        em.merge(hb);
      } else {
        em.persist(hb);
      }
    });
  }

  /**
   * A row is stale when its owner id is missing from the given live set, or its timestamp is older
   * than thresholdSeconds; client-config rows are also stale when their host id is missing from
   * hostIds. With a threshold of 60, a host row last seen 90 s ago is stale, and so is a fresh row
   * whose hostId is not in hostIds.
   */
  @Override
  public void reapStaleHeartbeats(Set<Long> hostIds,
                                  Set<Long> processIds,
                                  Set<Long> clientConfigIds, long thresholdSeconds) {

    // Each scan loads the id columns of every row and filters them in Java, so cost grows with
    // table size.
    List<Long> staleHostHb = runInReadOnlyTx(em -> fetchStale(em, DbHostHeartbeat.class,
        "select a.id as id, a.hostId as hostId, a.lastSeen as lastSeen from ",
        tuple -> !containsIn(hostIds, tuple, "hostId") || hasExpired(thresholdSeconds, tuple, "lastSeen")));

    List<Long> staleProcessHb = runInReadOnlyTx(em -> fetchStale(em, DbProcessHeartbeat.class,
        "select a.id as id, a.processId as processId, a.timestamp as timestamp from ",
        tuple -> !containsIn(processIds, tuple, "processId") || hasExpired(thresholdSeconds, tuple, "timestamp")));

    List<Long> staleCcHb = runInReadOnlyTx(em -> fetchStale(em, DbClientConfigHeartbeat.class,
        "select a.id as id, a.hostId as hostId, a.clientConfigId as clientConfigId, a.lastSeen as lastSeen from ",
        tuple -> !containsIn(clientConfigIds, tuple, "clientConfigId") ||
            !containsIn(hostIds, tuple, "hostId") ||
            hasExpired(thresholdSeconds, tuple, "lastSeen")));

    // Deletion starts only after all three scans; since rows are deleted by id, a row refreshed
    // between its scan and its delete is still removed, and batches committed before a failure
    // stay deleted.
    deleteStale(DbHostHeartbeat.class, staleHostHb);
    deleteStale(DbProcessHeartbeat.class, staleProcessHb);
    deleteStale(DbClientConfigHeartbeat.class, staleCcHb);
  }

  @Override
  public void clear() {
  }

  public int getHostHeartbeatsSize() {
    return fetchCount(DbHostHeartbeat.class);
  }

  public int getProcessHeartbeatsSize() {
    return fetchCount(DbProcessHeartbeat.class);
  }

  public int getClientConfigHeartbeatsSize() {
    return fetchCount(DbClientConfigHeartbeat.class);
  }

  @Override
  public Collection<DbHostHeartbeat> getAllHostHeartbeats() {
    return runInReadOnlyTx(em -> {
      TypedQuery<DbHostHeartbeat> query = em.createQuery(
          "SELECT a FROM " + DbHostHeartbeat.class.getName() + " a ",
          DbHostHeartbeat.class);
      List<DbHostHeartbeat> resultList = query.getResultList();
      return ImmutableList.copyOf(resultList);
    });
  }

  /**
   * The cast cannot fail at runtime here because the object is exactly what func returned.
   */
  private <T> T runInReadOnlyTx(Function<EntityManager, T> func) {
    Object obj = readOnlyTxFunc.apply(func);
    return (T) obj;
  }

  /**
   * Adapts a Consumer to the Function overload by returning null, so writes with no result share
   * txFunc.
   */
  private void runInTx(Consumer<EntityManager> c) {
    runInTx(em -> {
      c.accept(em);
      return null;
    });
  }

  private <T> T runInTx(Function<EntityManager, T> func) {
    Object obj = txFunc.apply(func);
    return (T) obj;
  }

  private <T> List<Long> fetchStale(EntityManager em,
                                                   Class<T> cls,
                                                   String queryPrefix,
                                                   Predicate<Tuple> filter) {
    // The query reads as prefix, entity class name, alias a; each prefix ends in "from" and names
    // its columns with aliases, so the filter and the id mapping can read tuple values by alias.
    TypedQuery<Tuple> query = em.createQuery(String.format("%s %s a", queryPrefix, cls.getName()),
        Tuple.class);
    List<Tuple> resultList = query.getResultList();
    return resultList.stream()
        .filter(filter)
        .map(t -> t.get("id", Long.class))
        .collect(Collectors.toList());
  }

  private <T> int deleteStale(Class<T> cls, List<Long> ids) {
    LOG.info(String.format("Trying to delete total of %s heartbeats for %s",
        ids.size(), cls.getName()));
    // An AtomicInteger lets the lambda add each batch's executeUpdate row count, which a local int
    // could not.
    AtomicInteger count = new AtomicInteger();
    // An empty id list yields no partitions, so no transaction is opened and 0 is returned.
    for (List<Long> subList : Lists.partition(ids, BATCH_SIZE)) {
      runInTx(em -> {
        Query query = em.createQuery(
            "DELETE FROM " + cls.getName() + " a WHERE a.id in (:ids)");
        query.setParameter("ids", subList);
        count.addAndGet(query.executeUpdate());
      });
    }
    LOG.info(String.format("Deleted total %s stale heartbeats for %s",
        count.get(), cls.getName()));
    return count.get();
  }

  private <T> int fetchCount(Class<T> cls) {
    return runInReadOnlyTx(em -> {
      // count(*) yields a single Long row, which is narrowed with intValue.
      Query query = em.createQuery("select count(*) from " + cls.getName());
      return ((Long) query.getResultList().iterator().next()).intValue();
    });
  }

  private boolean containsIn(Set<Long> set, Tuple tuple, String alias) {
    // Callers negate this, so an owner id absent from the live set marks the row stale.
    return set.contains(tuple.get(alias, Long.class));
  }

  /**
   * Determines if a heartbeat has expired.
   *
   * @param thresholdSeconds Heartbeat maximum age.
   * @param tuple The heartbeat to check.
   * @param alias Alias in tuple for field containing timestamp.
   * @return <code>true</code> if the heartbeat has expired.
   */
  private boolean hasExpired(long thresholdSeconds, Tuple tuple, String alias) {
    Instant timestamp = tuple.get(alias, Instant.class);
    // A row with no timestamp never counts as expired; it is reaped only when its owner is missing
    // from the live set.
    if (timestamp == null) {
      return false;
    }

    // Integer division truncates: a row 60.9 s old gives 60, which is not above a threshold of 60,
    // so it expires only once it is 61 s old.
    long diffInSeconds = (System.currentTimeMillis() - timestamp.getMillis()) / 1000;
    return diffInSeconds > thresholdSeconds;
  }

  private Object executeInNewTransaction(Function<EntityManager, ?> del,
                                         boolean readOnly) {
    EntityTransaction etx = null;
    EntityManager em = emf.createEntityManager();
    try {
      etx = em.getTransaction();
      etx.begin();

      // Setting rollback-only before the callback makes any commit attempt inside it fail, and the
      // rollback afterwards discards whatever the read did.
      if (readOnly) {
        etx.setRollbackOnly();
      }
      // Pass the newly created em as the call back param.
      Object result = del.apply(em);
      if (readOnly) {
        etx.rollback();
      } else {
        etx.commit();
      }
      return result;
    } catch (RuntimeException e) {
      // Only rollback when the transaction is still active.
      if (etx != null && etx.isActive()) {
        etx.rollback();
      }
      throw e;
    } finally {
      if (em != null) {
        // Closing in finally releases the entity manager after success and failure alike; entities
        // it returned are detached from then on.
        em.close();
      }
    }
  }
}
