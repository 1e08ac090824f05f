package com.wellerix.cmf.model;

import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.Distro;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;

import org.joda.time.Instant;

/**
 * Builds model objects for tests the way the server wires them.
 */
public class DbTestUtils {
  /** Ids of unsaved hosts count down from -1, apart from the ids the database hands out. */
  private static final AtomicLong UNSAVED_HOST_IDS = new AtomicLong();

  private DbTestUtils() {
  }

  /**
   * A role of the service in the base role config group of its type, placed on the host (which
   * may be null).
   */
  public static DbRole createRole(String name, DbHost host, String roleType,
      DbService service) {
    DbRole role = new DbRole(name, host, roleType);
    service.getOrCreateRoleConfigGroup(roleType).addRole(role);
    service.addRole(role);
    if (host != null) {
      host.addRole(role);
      // A role of a service in a cluster puts a host that has no cluster yet into that cluster,
      // as the server does before it adds a role.
      if (host.getCluster() == null && service.getCluster() != null) {
        service.getCluster().addHost(host);
      }
    }
    return role;
  }

  /**
   * A running daemon process of the role, named after the role.
   */
  public static DbProcess makeProcess(DbRole role) {
    return makeProcess(role, role.getName(), true);
  }

  public static DbProcess makeProcess(DbRole role, String name) {
    return makeProcess(role, name, true);
  }

  public static DbProcess makeProcess(DbRole role, String name, boolean running) {
    DbProcess p = new DbProcess(name);
    p.initWithRole(role);
    Instant now = new Instant();
    p.setCreatedInstant(now);
    p.setUpdatedInstant(now);
    p.setRunning(running);
    role.addProcess(p);
    if (role.getHost() != null) {
      role.getHost().addProcess(p);
    }
    return p;
  }

  /**
   * A process of the host that belongs to no role.
   */
  public static DbProcess makeProcess(DbHost host, boolean running) {
    DbProcess p = new DbProcess("process-" + host.getHostId());
    Instant now = new Instant();
    p.setCreatedInstant(now);
    p.setUpdatedInstant(now);
    p.setRunning(running);
    host.addProcess(p);
    return p;
  }

  public static DbHostHeartbeat makeHostHeartbeat() {
    return makeHostHeartbeat(new Instant());
  }

  public static DbHostHeartbeat makeHostHeartbeat(Instant lastSeen) {
    DbHostHeartbeat hb = new DbHostHeartbeat();
    hb.setLastSeen(lastSeen);
    // An agent's heartbeat carries its host statistics, empty until something sets them.
    hb.setHostStats(new HostStats());
    return hb;
  }

  public static DbHostHeartbeat makeHostHeartbeat(Instant lastSeen, Long hostId) {
    DbHostHeartbeat hb = makeHostHeartbeat(lastSeen);
    hb.setHostId(hostId);
    return hb;
  }

  public static DbHostHeartbeat makeHostHeartbeat(Instant lastSeen,
      List<ComponentInfo> componentInfos) {
    DbHostHeartbeat hb = makeHostHeartbeat(lastSeen);
    hb.getHostStatus().setComponentInfo(componentInfos);
    return hb;
  }

  /**
   * Gives the host a heartbeat, if it has none, that reports the distribution.
   */
  public static void setDistroInHeartbeat(DbHost host, String name, String version) {
    if (host.getId() == null) {
      // The heartbeat store keys heartbeats by host id: an unsaved host gets one of its own.
      host.setId(UNSAVED_HOST_IDS.decrementAndGet());
    }
    DbHostHeartbeat hb = host.getHeartbeat();
    if (hb == null) {
      hb = makeHostHeartbeat(new Instant(), host.getId());
      // An agent's heartbeat carries its host statistics, empty until something sets them.
      hb.setHostStats(new HostStats());
      host.setHeartbeat(hb);
    }
    HostStatus status = hb.getHostStatus();
    Distro distro = new Distro();
    distro.setName(name);
    // An Ubuntu agent names its release by the codename (the distribution's id), not a version.
    if ("Ubuntu".equals(name)) {
      distro.setId(version);
    } else {
      distro.setVersion(version);
    }
    status.setDistroInfo(distro);
  }

  /**
   * Makes sure the all-hosts and SCM config containers exist, as the server does at start.
   */
  public static void resetConfigContainers(EntityManagerFactory emf) {
    EntityManager em = emf.createEntityManager();
    try {
      em.getTransaction().begin();
      for (Enums.ConfigContainerType type : Enums.ConfigContainerType.values()) {
        TypedQuery<DbConfigContainer> q = em.createQuery(
            "SELECT cc FROM " + DbConfigContainer.class.getName() + " cc"
                + " WHERE cc.configType = :configType", DbConfigContainer.class);
        q.setParameter("configType", type.toString());
        if (q.getResultList().isEmpty()) {
          em.persist(new DbConfigContainer(type));
        }
      }
      em.getTransaction().commit();
    } finally {
      if (em.getTransaction().isActive()) {
        em.getTransaction().rollback();
      }
      em.close();
    }
  }
}
