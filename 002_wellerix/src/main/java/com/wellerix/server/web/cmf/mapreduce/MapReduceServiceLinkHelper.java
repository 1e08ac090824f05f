package com.wellerix.server.web.cmf.mapreduce;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Link helper for the MapReduce service.
 */
public class MapReduceServiceLinkHelper {
  private DbService service;
  private MapReduceServiceHandler mapReduceServiceHandler;

  public MapReduceServiceLinkHelper(DbService service,
                                    MapReduceServiceHandler mapReduceServiceHandler) {
    this.service = service;
    this.mapReduceServiceHandler = mapReduceServiceHandler;
  }

  /**
   * Returns a list of service action links.
   */
  public List<Link> getServiceActionLinks() {
    List<Link> links = Lists.newLinkedList();

    // Only the JobTracker count is used: zero adds no link, one offers enabling HA, two or more
    // offer disabling it.
    int jtCount = mapReduceServiceHandler.getJobTrackers(service).size();
    boolean isHA = jtCount > 1;

    // We can enable or disable JobTracker HA, so a link will be added for
    // one of the two cases
    if (jtCount > 0) {
      if (isHA) {
        // addIgnoreNull drops a null link, so the returned list may be empty even when JobTrackers
        // exist.
        CollectionUtils.addIgnoreNull(links, getDisableHALink());
      } else {
        CollectionUtils.addIgnoreNull(links, getEnableHALink());
      }
    }

    return links;
  }

  /**
   * Returns a link to enable JT HA.
   */
  private Link getEnableHALink() {
    // The final flag passed here is true for enable and false for disable; the command name and
    // flag go together.
    return EntityLinkHelper.getHALink(service, mapReduceServiceHandler,
                                      "EnableJTHA",
                                      true);
  }

  /**
   * Returns a link to disable JT HA.
   */
  private Link getDisableHALink() {
    return EntityLinkHelper.getHALink(service, mapReduceServiceHandler,
                                      "DisableJTHA",
                                      false);
  }
}
