/*
 * Gathers database settings and statistics into one string map and writes it as JSON to
 * cm_db_info.json through addToArchive. The database type and embedded-database flag go in first,
 * then every entity manager factory property as a string, except a connection URL that fails the
 * credential checks. Read latency, table size info and coalesced event counters are each fetched
 * in their own try block. A failure there is logged and only that key is left out; the file is
 * still written. The entity manager comes from the test constructor or is created on first use in
 * archive.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.persist.CMEventCoalescer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbReadLatency;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.enterprise.dbutil.TableInfo;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetch CM database related information and add to bundle.
 */
public class CMDBPropertiesArchiver extends DataArchiver {

  private static final Logger LOG = LoggerFactory.getLogger(CMDBPropertiesArchiver.class);

  public static final String DB_TYPE_KEY = "CLOUDERA_DB_TYPE";
  public static final String DB_SETUP_KEY = "CM_USING_EMBEDDED_DB";
  public static final String CM_DB_TABLE_STATS = "CM_DB_TABLE_STATS";
  public static final String CM_DB_READ_LATENCY_STAT = "CM_DB_READ_LATENCY_STAT";

  /**
   * Lists the keys added beyond the factory properties; archive uses only its size to presize the
   * result map.
   */
  public static final List<String> constKeyList =
      ImmutableList.of(DB_TYPE_KEY, DB_SETUP_KEY, CM_DB_TABLE_STATS, CM_DB_READ_LATENCY_STAT);

  private final EntityManagerFactory emf;
  /**
   * Not final: the first constructor leaves it null and archive creates it then.
   */
  private CmfEntityManager cmfEM;

  public CMDBPropertiesArchiver(File archiveDir, ServiceDataProvider sdp,
        EntityManagerFactory emf) {
    super(archiveDir, sdp);
    this.emf= emf;
  }

  @VisibleForTesting
  public CMDBPropertiesArchiver(File archiveDir, ServiceDataProvider sdp,
      EntityManagerFactory emf, CmfEntityManager cmfEM) {
    super(archiveDir, sdp);
    this.emf = emf;
    this.cmfEM = cmfEM;
  }

  @Override
  public void archive() throws Exception {
    LOG.info("Adding CM database information to archive");
    Map<String, Object> emfProperties = emf.getProperties();
    // Room for all entity manager factory properties plus the constant keys
    Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(
        emfProperties.size() + constKeyList.size());

    // These keys are written before the property loop, so a factory property with the same name
    // would replace them.
    resultMap.put(DB_TYPE_KEY, DbType.getDatabaseType(emf).getDbPropertiesValue());
    resultMap.put(DB_SETUP_KEY, String.valueOf(sdp.getEmbeddedDbManager().isCmUsingEmbeddedDb()));

    // The connection URL may carry credentials, so it is filtered before being added.
    for (Map.Entry<String, Object> e : emfProperties.entrySet()) {
      String key = e.getKey();
      if (key.equals("hibernate.connection.url")) {
        // Lowercased only for the checks below; a URL that passes is stored with its original
        // case.
        String value = e.getValue().toString().toLowerCase();
        // We drop the url if it has username/password embedded in it
        if (value.contains("password=") || value.contains("pwd=")) {
          continue;
        }
        // An Oracle url that doesn't start with jdbc:oracle:thin:@// may
        // contain a plain password. We just drop these.
        if (value.startsWith("jdbc:oracle") && !value.startsWith("jdbc:oracle:thin:@//")) {
          continue;
        }
      }
      resultMap.put(key, e.getValue().toString());
    }

    // Add Db Latency stats
    if (cmfEM == null) {
      cmfEM = new CmfEntityManager(emf);
    }
    try {
      // Runs inside a transaction that the finally block closes, whether or not the read succeeds.
      cmfEM.begin();
      DbReadLatency dbReadLatency = cmfEM.getDbReadLatencyMetric();
      // Stored as whole milliseconds with a unit suffix, e.g. a 12 ms latency becomes "12ms".
      resultMap.put(CM_DB_READ_LATENCY_STAT,
          dbReadLatency.getDbReadLatencyMetric().getMillis() + "ms");
    } catch (Exception e) {
      LOG.error("Error fetching CM DB Latency Stats", e);
    } finally {
      cmfEM.close();
    }

    // Add table level details
    try {
      List<TableInfo> result = DbUtil.getCMTablesSizeInfo(emf);
      // A null or empty result leaves CM_DB_TABLE_STATS out of the map rather than storing an
      // empty list.
      if (!CollectionUtils.isEmpty(result)) {
        LOG.info(String.format("Adding CM database tables [%d] information to archive", result.size()));
        resultMap.put(CM_DB_TABLE_STATS, result.toString());
      }
    } catch (Exception e) {
      LOG.error("Error fetching CM table information from database ", e);
    }

    //Capturing the coalesced event counters of this JVM instance.
    try {
      Map<String, Map<String, Long>> coalescedEvents = CMEventCoalescer.getInstance()
          .getCoalescedCounters();
      // The key is the simple class name, and the nested counter map is stored as one JSON string
      // value inside the outer JSON.
      resultMap.put(CMEventCoalescer.class.getSimpleName(), JsonUtil2.valueAsString(coalescedEvents));
    } catch (Exception e) {
      LOG.error("Error fetching coalesced events statistics ", e);
    }

    addToArchive("cm_db_info.json", JsonUtil2.mapToJsonString(resultMap));
  }
}
