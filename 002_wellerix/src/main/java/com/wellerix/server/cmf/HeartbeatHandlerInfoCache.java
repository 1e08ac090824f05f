/*
 * Loads cached settings for heartbeat handling in one read-only transaction: the heartbeat
 * interval config value and, only when a management service handler was given, the firehose listen
 * info and event server configs. The constructor runs one load at once, and the one-minute refresh
 * rate is handed to the periodic service base class. Getters return the latest loaded references
 * and may return null for the handler-based values.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.mgmt.EventServerConfigs;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;

/**
 * Periodically loads information relevant mostly to heartbeat handling.
 */
public class HeartbeatHandlerInfoCache extends PeriodicEnterpriseService {

  private static final Duration REFRESH_RATE = Duration.standardMinutes(1);

  private final EntityManagerFactory emf;

  private final MgmtServiceHandler mgmtServiceHandler;

  /**
   * Volatile so threads calling the getters see the references written by the latest run without
   * locking.
   */
  private volatile Long heartbeatInterval;
  private volatile List<MgmtServiceHandler.FirehoseListenInfo> firehoseInfo;
  private volatile EventServerConfigs eventServerConfigs;

  public HeartbeatHandlerInfoCache(String name, EntityManagerFactory emf, MgmtServiceHandler mgmtServiceHandler) {
    super(REFRESH_RATE, name);
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(emf);
    this.emf = emf;
    this.mgmtServiceHandler = mgmtServiceHandler;

    // Loading once here means the getters already have values before the first periodic refresh.
    run();
  }

  public void run() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      heartbeatInterval = ScmHandler.getScmConfigValue(
          ScmParams.HEARTBEAT_INTERVAL, cmfEM.getScmConfigProvider());
      if (mgmtServiceHandler != null) {
        // The management service handler is optional.
        firehoseInfo = mgmtServiceHandler.lookupFirehoseListenInfo(cmfEM);
        eventServerConfigs = mgmtServiceHandler.lookupEventServer(cmfEM);
      }
    } finally {
      // Closing in finally releases the entity manager even when a lookup throws; the transaction
      // is never committed.
      cmfEM.close();
    }
  }

  public List<MgmtServiceHandler.FirehoseListenInfo> getFirehoseInfo() {
    return firehoseInfo;
  }

  public Long getHeartbeatInterval() {
    return heartbeatInterval;
  }

  public EventServerConfigs getEventServerConfigs() {
    return eventServerConfigs;
  }
}
