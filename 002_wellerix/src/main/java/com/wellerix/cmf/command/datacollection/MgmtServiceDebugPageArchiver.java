/*
 * Archives the status debug pages of the management service roles into a diagnostics archive. The
 * constructor scans every role process of each service of type "MGMT" and records the "status"
 * link of each running process against its role name. archive() later fetches each recorded URL,
 * plus its "jmx" and "threads" variants, into files under mgmt-debug-pages. It then writes
 * results.json with one entry per fetch and the success and failure counts. The map is filled only
 * in the constructor, so archive() fetches only what existed at construction time.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MgmtServiceDebugPageArchiver extends DataArchiver {
  private static final Logger LOG =
      LoggerFactory.getLogger(MgmtServiceDebugPageArchiver.class);

  /**
   * Insertion-ordered and keyed by URL. If two roles share a URL, the later role name replaces the
   * earlier one, and a warning is logged.
   */
  @VisibleForTesting
  protected Map<String, String> debugLinkToRoleName = Maps.newLinkedHashMap();

  public MgmtServiceDebugPageArchiver(File archiveDir, ServiceDataProvider sdp,
      CmfEntityManager em) {
    super(archiveDir, sdp);

    for (DbService s : em.findServicesByType("MGMT")) {
      for (DbRole r : s.getRoles()) {
        for (DbProcess p : r.getImmutableProcesses()) {
          try {
            // Stopped processes, and processes with no status links or no "status" entry, are
            // skipped.
            if (!p.isRunning()) {
              continue;
            }
            Map<String, String> statusLinks = p.getStatusLinks();
            if (statusLinks == null) {
              continue;
            }
            String debugLink = statusLinks.get("status");
            if (debugLink == null) {
              continue;
            }
            String prev = debugLinkToRoleName.put(debugLink, r.getName());
            if (prev != null) {
              LOG.warn("Url {} maps to multiple roles: {} {}", debugLink, prev, r.getName());
            }
          } catch (RuntimeException re) {
            // A runtime failure on one process skips only that process; the scan continues.
            LOG.error("Error producing list of mgmt service debug pages", re);
          }
        }
      }
    }
  }

  /**
   * Serialised as results.json: every fetch attempt plus running counts.
   */
  private static class MgmgDebugDownloadResults {
    public List<MgmtDebugDownloadResult> results = Lists.newArrayList();
    public int successes;
    public int failures;
  }

  private static class MgmtDebugDownloadResult {
    public String url;
    public String roleName;
    public String error;
  }

  @Override
  protected void archive() {
    MgmgDebugDownloadResults meta = new MgmgDebugDownloadResults();
    for (Map.Entry<String, String> e : debugLinkToRoleName.entrySet()) {
      fetchAndArchive(meta, e.getKey(), e.getValue());
    }
    // Written after all fetches, as pretty-printed JSON.
    addToArchive("mgmt-debug-pages/results.json", JsonUtil.valueAsString(meta, true));
  }

  private void fetchAndArchive(MgmgDebugDownloadResults results, String url, String roleName) {
    Map<String, String> filesByUrl = Maps.newLinkedHashMap();
    filesByUrl.put(url, "mgmt-debug-pages/debug-" + roleName + ".html");
    // The suffixes are appended without a separator, so the base URL must already end in whatever
    // separator the page paths need.
    filesByUrl.put(url + "jmx", "mgmt-debug-pages/jmx-" + roleName + ".json");
    filesByUrl.put(url + "threads", "mgmt-debug-pages/threads-" + roleName + ".txt");
    for (Map.Entry<String, String> urlAndFile : filesByUrl.entrySet()) {
      MgmtDebugDownloadResult result = new MgmtDebugDownloadResult();
      // The result is recorded before the download, so failed fetches appear too. Only IOException
      // is counted as a failure and stored; other exceptions propagate out of archive().
      results.results.add(result);
      result.url = urlAndFile.getKey();
      result.roleName = roleName;

      try {
        addToArchiveFromUrl(urlAndFile.getValue(), urlAndFile.getKey());
        results.successes++;
      } catch (IOException ex) {
        results.failures++;
        result.error = ex.getMessage();
        LOG.warn(String.format("Exception fetching url %s (role %s)",
            urlAndFile.getKey(), roleName), ex);
      }
    }

  }
}
