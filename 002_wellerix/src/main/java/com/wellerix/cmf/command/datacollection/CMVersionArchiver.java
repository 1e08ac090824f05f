/*
 * Writes a four-entry JSON object to cm_version.json: guid, version, last_update_timestamp and
 * git_hash. The last-update time is read in its own read-only transaction.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.components.ScmDbValueStore;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetch the CM version info and adds it to the bundle.
 */
public class CMVersionArchiver extends DataArchiver {

  private static final Logger LOG = LoggerFactory.getLogger(CMVersionArchiver.class);
  private final ScmDbValueStore scmStore;
  private EntityManagerFactory emf;

  public CMVersionArchiver(File archiveDir, ServiceDataProvider sdp, EntityManagerFactory emf,
                           ScmDbValueStore scmDbValueStore) {
    super(archiveDir, sdp);
    this.emf = emf;
    this.scmStore = scmDbValueStore;
  }

  @Override
  public void archive() throws Exception {
    LOG.info("Adding CM version information to archive");
    String guid = scmStore.getCMGUID();
    // A null guid, version or git hash becomes an empty string, because ImmutableMap.of rejects
    // null values.
    guid = guid == null ? "" : guid;
    String version = VersionData.getVersion();
    version = version == null ? "" : version;
    String gitHash = VersionData.getGitHash();
    gitHash = gitHash == null ? "" : gitHash;
    String lastUpdated = getLastUpdated();
    Map<String, String> resultMap = ImmutableMap.of(
        "guid", guid,
        "version", version,
        "last_update_timestamp", lastUpdated,
        "git_hash", gitHash);

    addToArchive("cm_version.json", JsonUtil.mapToJsonString(resultMap));
  }

  /**
   * If the read throws, the exception is logged at info level and the empty string is returned, so
   * archive still writes the file.
   */
  protected String getLastUpdated() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    String lastUpdated = "";
    try {
      cmfEM.beginForRollbackAndReadonly();
      lastUpdated = getLastUpdated(cmfEM);
    } catch (Exception e) {
      LOG.info("Exception getting last updated", e);
    } finally {
      cmfEM.close();
    }
    return lastUpdated;
  }

  protected String getLastUpdated(CmfEntityManager cmfEM) {
    Instant lastUpdated = cmfEM.getVersionDao().getLastUpdated();
    // A missing timestamp becomes the literal "null", unlike the empty string returned when the
    // read fails.
    return lastUpdated == null ? "null" : lastUpdated.toString();
  }

}
