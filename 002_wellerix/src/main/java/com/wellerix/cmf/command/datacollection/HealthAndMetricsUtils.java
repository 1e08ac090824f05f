/*
 * Builds the set of subject names for an HDFS service, with one name per nameservice when the
 * service has any.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.google.common.collect.Sets;

import java.util.Set;

class HealthAndMetricsUtils {
  public static Set<String> getHdfsSubjectNames(ServiceHandlerRegistry shr,
      DbService hdfsService) {
    Set<String> subjectNames = Sets.newHashSet();
    // The cast requires the registry to return an HdfsServiceHandler for this service; any other
    // handler type throws ClassCastException.
    HdfsServiceHandler sh =
      (HdfsServiceHandler) shr.get(hdfsService);
    Set<String> nameservices = sh.getNameservices(hdfsService);
    // With no nameservices, the bare service name is the only subject. Otherwise the names are
    // service:nameservice, e.g. hdfs1:ns1 and hdfs1:ns2, and the bare name is left out.
    if (nameservices.isEmpty()) {
      subjectNames.add(hdfsService.getName());
    } else {
      // Each nameservice gets its own subject name.
      for (String nameservice : nameservices) {
        subjectNames.add(hdfsService.getName() + ":" + nameservice);
      }
    }
    return subjectNames;
  }
}
