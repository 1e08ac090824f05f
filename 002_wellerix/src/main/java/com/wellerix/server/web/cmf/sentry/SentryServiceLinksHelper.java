package com.wellerix.server.web.cmf.sentry;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Helper class to get Sentry specific links
 *
 */
public class SentryServiceLinksHelper {

  /**
   * Static helper only. It is never instantiated.
   */
  private SentryServiceLinksHelper() {

  }

  /**
   * Sentry HA action link: disable HA when it is enabled, enable HA otherwise.
   *
   * @return Sentry service action links
   */
  public static List<Link> getServiceActionLinks(DbService service, SentryServiceHandler serviceHandler) {
    // The list holds at most one link, and is empty when the helper returns null for the HA
    // action.
    List<Link> links = Lists.newLinkedList();
    if (serviceHandler.isSentryHa(service)) {
      // HA is already on, so only the disable action is offered. The boolean passed in is false
      // here and true for enable.
      CollectionUtils.addIgnoreNull(links, EntityLinkHelper.getHALink(service, serviceHandler, "DisableSentryHA", false));
    } else {
      CollectionUtils.addIgnoreNull(links, EntityLinkHelper.getHALink(service, serviceHandler, "EnableSentryHA", true));
    }
    return links;
  }
}
