/*
 * Builds the actions menu for one HDFS nameservice, choosing entries from its HA state. The
 * constructor stores the service and nameservice name, then appends entries in order: edit, an
 * enable or disable HA toggle, and failover entries when HA is on. Roll edits and delete come
 * last, with dividers between the groups. Most entries come from nameservice wizard URLs built by
 * getUrl from the stored fields. The HA toggle and delete use add-role wizard URLs instead.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Helper for generating menu items for the actions of a nameservice.
 */
public class NameserviceActionsMenuHelper extends CmMenuItemHelper {
  private static final String DATA_EVENT_CATEGORY = "Nameservice Actions Menu";

  private DbService service;
  private String nameserviceName;

  /**
   * Creates a nameservice actions menu for the given nameservice.
   *
   * @param service the HDFS service
   * @param hdfsSH the HDFS service handler
   * @param nsi the nameservice info for which to add actions
   */
  public NameserviceActionsMenuHelper(DbService service, HdfsConnector hdfsSH,
      NameserviceInfo nsi) {
    super(DATA_EVENT_CATEGORY);
    String nameserviceName = nsi.getName();
    // These fields must be set before addEditLink and the other add methods run, because getUrl
    // and addDeleteLink read them.
    this.service = service;
    this.nameserviceName = nameserviceName;

    addEditLink();
    addDivider();
    // The role returned by getAnn supplies the roleId parameter shared by both HA toggle URLs.
    DbRole namenode = nsi.getAnn();
    Map<String, ?> parameters = ImmutableMap.of("roleId", namenode.getId());
    // Exactly one HA entry is added: disable when HA is already enabled, enable otherwise.
    if (nsi.isHAEnabled()) {
      String haUrl = CmfPath.AddRoleWizard2.buildDisableHAUrl(service, "index", parameters);
      addLink("label.disableHA", haUrl);
    } else {
      String haUrl = CmfPath.AddRoleWizard2.buildEnableHAUrl(service, "index", parameters);
      addLink("label.enableHA", haUrl);
    }
    // Failover appears only with HA on; initializing the znode also needs hdfsSH to report auto
    // failover enabled for this nameservice name.
    if (nsi.isHAEnabled()) {
      addDivider();
      addFailoverLink();
      if (hdfsSH.isAutoFailoverEnabled(nameserviceName)) {
        addInitializeZNodeLink();
      }
      addDivider();
    }

    addDivider();
    addRollEditsLink();
    addDivider();
    addDeleteLink();
  }

  /**
   * Combines the stored service and nameservice name with a wizard subpath such as "editWizard" or
   * "rollEdits" into a GET URL.
   */
  private String getUrl(String subpath) {
    return CmfPath.NameserviceWizard.buildGetUrl(service, nameserviceName, subpath);
  }

  /**
   * Adds a plain Link whose text is the I18n lookup of the key; used here only for the HA toggle.
   */
  private void addLink(String key, String url) {
    Link link = new Link(I18n.t(key), url);
    addLink(link);
  }

  /**
   * Same as addLink but builds an AjaxLink; used for edit, failover, znode initialization and roll
   * edits.
   */
  private void addAjaxLink(String key, String url) {
    Link link = new AjaxLink(I18n.t(key), url);
    addLink(link);
  }

  private void addRollEditsLink() {
    String rollEditsUrl = getUrl("rollEdits");
    addAjaxLink("label.hdfs.rollEdits", rollEditsUrl);
  }

  private void addEditLink() {
    String editUrl = getUrl("editWizard");
    addAjaxLink("label.edit", editUrl);
  }

  private void addFailoverLink() {
    String failoverUrl = getUrl("failoverWizard");
    addAjaxLink("label.hdfs.failover", failoverUrl);
  }

  private void addInitializeZNodeLink() {
    String initializeZNodeUrl = getUrl("initializeZNode");
    addAjaxLink("label.hdfs.initializeZNode", initializeZNodeUrl);
  }

  /**
   * Delete goes through the add-role wizard with the nameservice name as a parameter, not through
   * getUrl.
   */
  private void addDeleteLink() {
    String deleteUrl = CmfPath.AddRoleWizard2.buildDelNameserviceUrl(
        service, "index", ImmutableMap.<String, Object>of("nameserviceName", nameserviceName));
    Link deleteLink = new Link(I18n.t("label.delete"), deleteUrl);
    addLink(deleteLink);
  }

}
