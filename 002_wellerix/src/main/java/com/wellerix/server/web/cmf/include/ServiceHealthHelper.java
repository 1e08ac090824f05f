/*
 * Supplies extra service action links, and the enabled state and tooltip for command links.
 * getExtraLinks chooses one link helper by connector support or service type and returns that
 * helper's links, or an empty list. postProcessCommandLink asks a command handler whether its
 * command is available for a target, and disables and annotates the link when it is not.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.command.BasicCommandHandler;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.dataContextConnector.DataContextConnectorServiceHandler;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.hdfs.HdfsServiceLinkHelper;
import com.wellerix.server.web.cmf.mapreduce.MapReduceServiceLinkHelper;
import com.wellerix.server.web.cmf.oozie.OozieServiceLinkHelper;
import com.wellerix.server.web.cmf.sentry.SentryServiceLinksHelper;
import com.wellerix.server.web.cmf.yarn.YarnServiceLinkHelper;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.Lists;

import java.util.List;

public class ServiceHealthHelper {
  /**
   * Get the service action links to add as extras for this service.
   *
   * @param service The service.
   * @param serviceHandler The handler of the service.
   * @return The links to add as extras.
   */
  public static List<Link> getExtraLinks(DbService service,
      ServiceHandler serviceHandler) {
    List<Link> links = Lists.newArrayList();
    // Data context connector services get no extra links; the empty list is returned before any
    // other check runs.
    if (serviceHandler instanceof DataContextConnectorServiceHandler
        && "DATA_CONTEXT_CONNECTOR".equals(service.getServiceType())) {
      return links;
    }
    // The first matching branch wins: a handler supporting both HDFS and DFS connectors gets HDFS
    // links, even when a later type test would also match. Services matching no branch get an
    // empty list.
    if (serviceHandler.supportsConnectorType(HdfsConnector.TYPE,
        ConnectorContext.of(service))
        && serviceHandler.supportsConnectorType(DfsConnector.TYPE,
            ConnectorContext.of(service))) {
      links.addAll(new HdfsServiceLinkHelper(service,
          serviceHandler).getServiceActionLinks());
    } else if (serviceHandler instanceof MapReduceServiceHandler
        && "MAPREDUCE".equals(service.getServiceType())) {
      links.addAll(new MapReduceServiceLinkHelper(service,
          (MapReduceServiceHandler)serviceHandler).getServiceActionLinks());
    } else if ("YARN".equals(service.getServiceType())) {
      links.addAll(new YarnServiceLinkHelper(service,
          (YarnServiceHandler)serviceHandler).getServiceActionLinks());
    } else if ("OOZIE".equals(service.getServiceType())) {
      links.addAll(new OozieServiceLinkHelper(service,
          (OozieServiceHandler)serviceHandler).getServiceActionLinks());
    } else if ("SENTRY".equals(service.getServiceType())) {
      links.addAll(SentryServiceLinksHelper.getServiceActionLinks(service,
          (SentryServiceHandler)serviceHandler));
    }
    return links;
  }

  public static <T extends DbBase> void postProcessCommandLink(Link link,
      T target, BasicCommandHandler<T, ?> ch) {
    // A null message means the command is available. Any non-null message disables the link and is
    // appended in parentheses to the help text, so help text Restart with message M gives the
    // title "Restart (M)", with M localized.
    MessageWithArgs unavailMsg = ch.checkAvailability(target);
    link.setDisabled(unavailMsg != null);
    if (link.isDisabled()) {
      link.setTitle(ch.getHelp() + " (" + I18n.t(unavailMsg) + ")");
    } else {
      link.setTitle(ch.getHelp());
    }
  }

}
