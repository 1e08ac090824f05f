package com.wellerix.server.web.cmf.oozie;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Helper class used for managing the Actions menu for an Oozie service
 */
public class OozieServiceLinkHelper {

  private DbService service;
  private OozieServiceHandler oozieServiceHandler;

  public OozieServiceLinkHelper(DbService service,
      OozieServiceHandler oozieServiceHandler) {
    this.service = service;
    this.oozieServiceHandler = oozieServiceHandler;
  }

  /**
   * Returns an empty list when the service has no Oozie server roles, so the caller can drop the
   * whole Actions menu. Otherwise it returns at most one HA link.
   */
  public List<Link> getServiceActionLinks() {

    // if no oozie server roles, remove the whole Actions menu
    if (oozieServiceHandler.getOozieServers(service).isEmpty()) {
      // This empty list is immutable. Callers must not add to it.
      return Collections.emptyList();
    }

    List<Link> links = Lists.newLinkedList();

    // Only one of enable or disable is offered, depending on whether the service is already HA.
    if (oozieServiceHandler.isOozieHA(service)) {
      // if it's already HA, include disable option
      CollectionUtils.addIgnoreNull(links, getDisableHALink());
    } else {
      // if not yet HA, include enable option
      CollectionUtils.addIgnoreNull(links, getEnableHALink());
    }

    return links;
  }

  private Link getEnableHALink() {
    // The trailing boolean tells the HA link helper whether the link enables HA (true) or disables
    // it (false).
    return EntityLinkHelper.getHALink(service, oozieServiceHandler, "EnableOozieHA", true);
  }

  private Link getDisableHALink() {
    return EntityLinkHelper.getHALink(service, oozieServiceHandler, "DisableOozieHA", false);
  }
}
