/*
 * Builds the actions menu for one host template as an ordered list of links, in the order the
 * constructor adds them. The groups are edit and clone, then configuration, then delete, with
 * dividers added through the superclass between them. The configuration page is a plain Link, and
 * the other entries are AjaxLinks.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Helper for generating menu items for actions on a host template.
 */
public class HostTemplateActionsMenuHelper extends CmMenuItemHelper {
  private static final String DATA_EVENT_CATEGORY = "Host Template Actions Menu";

  /**
   * Creates a host template actions menu helper for the given host template.
   *
   * @param template the host template
   */
  public HostTemplateActionsMenuHelper(DbHostTemplate template) {
    super("", DATA_EVENT_CATEGORY);
    // One single-entry parameter map keyed by template name feeds the edit, clone and delete URLs,
    // so all three address the same template by name.
    Map<String, String> params = ImmutableMap.of("templateName", template.getName());
    addLink(new AjaxLink(I18n.t("label.edit"),
        CmfPath.Hosts.buildGetUrl("hosts/template/edit", params)));
    addLink(new AjaxLink(I18n.t("label.clone"),
        CmfPath.Hosts.buildGetUrl("hosts/template/clone", params)));
    addDivider();
    addLink(new Link(I18n.t("label.configuration"),
        CmfPath.GenericConfig.buildUrlForOperation(template,
        CommonConfigOperation.ALL_WITHOUT_SUPPRESSION)));
    // Each settings entry wraps the metadata URL for one CommonConfigOperation in a dialog URL;
    // the three entries differ only in the operation they pass.
    addLink(new AjaxLink(I18n.t("label.configuration.allCPUSettings"),
        CmfPath.GenericConfig.buildUrlForDialog(
            CmfPath.GenericConfig.buildMetadataUrlForOperation(template,
                CommonConfigOperation.ALL_CPU_SETTINGS))));
    addLink(new AjaxLink(I18n.t("label.configuration.allMemorySettings"),
        CmfPath.GenericConfig.buildUrlForDialog(
            CmfPath.GenericConfig.buildMetadataUrlForOperation(template,
                CommonConfigOperation.ALL_MEMORY_SETTINGS))));
    addLink(new AjaxLink(I18n.t("label.configuration.allIOSettings"),
        CmfPath.GenericConfig.buildUrlForDialog(
            CmfPath.GenericConfig.buildMetadataUrlForOperation(template,
                CommonConfigOperation.ALL_IO_SETTINGS))));
    // This divider keeps delete apart as the last entry of the menu.
    addDivider();
    addLink(new AjaxLink(I18n.t("label.delete"),
        CmfPath.Hosts.buildGetUrl("hosts/template/delete", params)));
  }
}
