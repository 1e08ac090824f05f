package com.wellerix.server.web.cmf.events.typeahead;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Completions based on Nameservice names. The nameservice names are accessed
 * through the DFS connector, and since we may have multiple HDFS services
 * configured, all of them need to be queried. The database is only
 * queried for the list of HDFS services.
 */
public class NameserviceCompletionGenerator implements CompletionGenerator {

  /**
   * Each HDFS service needs its own connector, so the cost grows with the number of HDFS services.
   * Matching is a case-insensitive substring test, and a nameservice that appears in more than one
   * service is added once for each.
   */
  @Override
  public List<String> getCompletions(ServiceHandlerRegistry registry,
      CmfEntityManager cmfEM, String query) {
    List<String> result = Lists.newArrayList();
    for (DbService service : cmfEM.findServicesByType("HDFS")) {
      ServiceHandler handler = registry.get(service);
      DfsConnector dfsConn = handler.createConnector(
          DfsConnector.TYPE, service);
      for (String nameservice : dfsConn.getNameservices()) {
        // An empty query matches every nameservice.
        if (StringUtils.containsIgnoreCase(nameservice, query)) {
          result.add(nameservice);
        }
      }
    }
    return result;
  }

}
