/*
 * Builds the list of service-level action links shown for an HDFS service. It picks which links to
 * offer from the nameservice layout and from the current user's authorities on the service. The
 * constructor creates an HDFS connector and a DFS connector once. getServiceActionLinks then gets
 * nameservice names from the DFS connector and NameNode roles from the HDFS connector to choose
 * among enable-HA, disable-HA and roll-edits links. URLs come from CmfPath wizard builders and
 * labels from I18n, and the failover and roll-edits links can also be built on their own.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Helper for generating service action links off the UI
 */
public class HdfsServiceLinkHelper {

  /**
   * The HDFS service that every link URL is built for; it is set once in the constructor.
   */
  private DbService service;

  /**
   * Both connectors are created from the given handler in the constructor and reused by every
   * call: hdfsConn supplies NameNode roles and dfsConn supplies nameservice names.
   */
  private HdfsConnector hdfsConn;

  private DfsConnector dfsConn;

  public HdfsServiceLinkHelper(DbService service, ServiceHandler hdfsServiceHandler) {
    this.service = service;
    this.hdfsConn = hdfsServiceHandler
      .createConnector(HdfsConnector.TYPE, service);
    this.dfsConn = hdfsServiceHandler
      .createConnector(DfsConnector.TYPE, service);
  }

  /**
   * Each call returns a new mutable list with HA links allowed.
   */
  public List<Link> getServiceActionLinks() {
    return getServiceLinks(true);
  }

  /**
   * Example: one nameservice with two NameNodes gives a disable-HA link, then roll-edits, then the
   * encryption link for an admin. Two or more nameservices give no HA or roll-edits links, so only
   * the encryption link can appear.
   */
  private List<Link> getServiceLinks(boolean addHALink) {
    boolean isAdmin = CurrentUser.hasAuthorityForService(service,
        "ROLE_ADMIN");
    boolean isKeyAdmin = CurrentUser.hasAuthorityForService(service,
        "AUTH_KEY_ADMIN");
    Set<String> nameservices = dfsConn.getNameservices();
    List<Link> links = Lists.newLinkedList();
    // With exactly one nameservice, the HA link is chosen from that nameservice's NameNodes.
    if (nameservices.size() == 1) {
      String nameserviceName = Iterables.getOnlyElement(nameservices);
      Set<DbRole> namenodes = hdfsConn.getNameNodes(nameserviceName);
      if (addHALink) {
        addHALinks(links, nameserviceName, namenodes);
      }
    } else if (nameservices.isEmpty()) {
      // With no nameservices, all NameNodes of the service are fetched, and an enable-HA link is
      // offered only when there is exactly one, with a null nameservice name.
      Set<DbRole> namenodes = hdfsConn.getNameNodes();
      if (namenodes.size() == 1) {
        // Non-federated HDFS: there is no nameservice name
        addHALinks(links, null, namenodes);
      }
    }
    // Roll edits is offered only when there is at most one nameservice, because getRollEditsLink
    // builds its URL with a null nameservice name; addIgnoreNull skips a null link.
    if (nameservices.size() <= 1) {
      CollectionUtils.addIgnoreNull(links, getRollEditsLink());
    }
    // Either ROLE_ADMIN or AUTH_KEY_ADMIN on this service is enough for the encryption link, which
    // targets the service's cluster.
    if (isAdmin || isKeyAdmin) {
      links.add(EntityLinkHelper.getEnableHDFSEncryptionLink(service.getCluster()));
    }
    return links;
  }

  /**
   * Exactly two NameNodes give a disable-HA link and exactly one gives an enable-HA link; any
   * other count adds nothing.
   */
  private void addHALinks(List<Link> links, String nameserviceName, Set<DbRole> namenodes) {
    if (namenodes.size() == 2) {
      CollectionUtils.addIgnoreNull(links, getDisableHALink(nameserviceName, namenodes));
    } else if (namenodes.size() == 1) {
      CollectionUtils.addIgnoreNull(links, getEnableHALink(nameserviceName, namenodes));
    }
  }

  /**
   * Builds an AjaxLink to the nameservice wizard's failoverWizard page for the given nameservice.
   */
  public Link getManualFailoverLink(String nameserviceName) {
    String failoverUrl = CmfPath.NameserviceWizard.buildGetUrl(service,
        nameserviceName, "failoverWizard");
    return new AjaxLink(I18n.t("label.hdfs.failover"), failoverUrl);
  }

  private Link getDisableHALink(String nameserviceName, Set<DbRole> namenodes) {
    // The first role in the set's iteration order supplies the roleId parameter of the disable-HA
    // wizard URL.
    DbRole namenode = Iterables.getFirst(namenodes, null);
    Map<String, ?> parameters = ImmutableMap.of("roleId", namenode.getId());
    String haWizardUrl = CmfPath.AddRoleWizard2.buildDisableHAUrl(service,
        "index", parameters);
    Link link = new Link(I18n.t("label.disableHA"), haWizardUrl);
    return link;
  }

  private Link getEnableHALink(String nameserviceName, Set<DbRole> namenodes) {
    // getOnlyElement throws unless the set holds exactly one role; addHALinks calls this only when
    // the size is one.
    DbRole namenode = Iterables.getOnlyElement(namenodes);
    Map<String, ?> parameters = ImmutableMap.of("roleId", namenode.getId());
    String haWizardUrl = CmfPath.AddRoleWizard2.buildEnableHAUrl(service,
        "index", parameters);
    Link link = new Link(I18n.t("label.enableHA"), haWizardUrl);
    return link;
  }

  /**
   * The URL carries a null nameservice name, which the controller's rollEdits handler accepts
   * because its nameserviceName parameter is optional.
   */
  public Link getRollEditsLink() {
    String rollEditsUrl = CmfPath.NameserviceWizard.buildGetUrl(service, null,
        "rollEdits");
    return new AjaxLink(I18n.t("label.hdfs.rollEdits"), rollEditsUrl);
  }

}
