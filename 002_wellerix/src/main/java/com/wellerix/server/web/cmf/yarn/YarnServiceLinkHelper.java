/*
 * Builds the service action link that toggles ResourceManager high availability for a YARN
 * service. It offers either a disable link or an enable link, chosen by the current HA state, and
 * offers none when the service has no ResourceManagers.
 */
package com.wellerix.server.web.cmf.yarn;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class YarnServiceLinkHelper {

  private DbService service;
  private YarnServiceHandler yarnServiceHandler;

  public YarnServiceLinkHelper(DbService service, YarnServiceHandler yarnServiceHandler) {
    this.service = service;
    this.yarnServiceHandler = yarnServiceHandler;
  }

  /**
   * Returns a list of links for service actions if this service is YARN and
   * has resource managers which can be highly available
   */
  public List<Link> getServiceActionLinks() {
    // A service with no ResourceManagers gets an empty, immutable list.
    if (yarnServiceHandler.getResourceManagers(service).isEmpty()) {
      return Collections.emptyList();
    }
    List<Link> links = Lists.newLinkedList();
    // Exactly one of the two links is considered: disable if HA is already on, otherwise enable.
    if (yarnServiceHandler.isResourceManagerHA(service)) {
      // addIgnoreNull drops a null link from getHALink, so the returned list can still be empty.
      CollectionUtils.addIgnoreNull(links, getDisableHALink());
    } else {
      CollectionUtils.addIgnoreNull(links, getEnableHALink());
    }

    return links;
  }

  private Link getEnableHALink() {
    return EntityLinkHelper.getHALink(service, yarnServiceHandler,
        "EnableRMHA", true);
  }

  private Link getDisableHALink() {
    return EntityLinkHelper.getHALink(service, yarnServiceHandler,
        "DisableRMHA", false);
  }
}
