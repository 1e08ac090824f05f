/*
 * Writes the HTML for the revision diff modal. The constructor first fills this template's
 * defaults for the dialog class and id, then copies every argument into final fields. The body
 * lists the revision's message, date, the acting user if there is one, and any added or deleted
 * groups. It then writes a two-tab area whose panes are delegated to ConfigRevisionDiffConfigs and
 * ConfigRevisionDiffMembers. Whether configInfo has validations for new config values decides
 * which tab starts active and whether the footer offers a revert. The end unit emits a script that
 * receives the revision's URL, id and service version.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.include.ConfigRevisionDiffConfigs;
import com.wellerix.server.web.cmf.include.ConfigRevisionDiffMembers;
import com.wellerix.server.web.cmf.include.SimpleScript;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class ServiceConfigRevisionDiffImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements ServiceConfigRevisionDiff.Intf
{
  
  // Fills in this template's defaults for optional arguments not set by the caller.
  protected static ServiceConfigRevisionDiff.ImplData __jamon_setOptionalArguments(ServiceConfigRevisionDiff.ImplData p_implData)
  {
    // A value the caller set explicitly is kept; for example, passing a dialogClass other than
    // modal-xl leaves it in place.
    if(! p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-xl");
    }
    if(! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("serviceConfigDiffPopup");
    }
    // The parent then handles its own optional arguments on the same ImplData.
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ServiceConfigRevisionDiffImpl(org.jamon.TemplateManager p_templateManager, ServiceConfigRevisionDiff.ImplData p_implData) {
    // The defaults have to be applied inside the super call, before the reads below, because
    // dialogClass and id are read back from the same ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    revInfo = p_implData.getRevInfo();
    configInfo = p_implData.getConfigInfo();
    groupInfo = p_implData.getGroupInfo();
    serviceVersion = p_implData.getServiceVersion();
  }
  private final String dialogClass;
  
  private final String id;
  
  private final ConfigRevisionInfo revInfo;
  
  private final DiffConfigInfo configInfo;
  
  private final ServiceDiffGroupInfo groupInfo;
  
  /**
   * Used only by the end unit, where it is passed to the client script.
   */
  private final long serviceVersion;
  
  /**
   * Dialog body: a summary list followed by the configuration and membership tabs.
   */
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<dl class=\"dl-inline no-margin\">\n    <dt>");
    org.jamon.escaping.Escaping.HTML
      .write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.message")), jamonWriter);
    jamonWriter.write("</dt>\n    <dd>");
    // The revision message is escaped as element text, so markup in it is shown literally.
    org.jamon.escaping.Escaping.HTML
      .write(org.jamon.emit.StandardEmitter.valueOf(revInfo.getMessage()), jamonWriter);
    jamonWriter.write("</dd>\n\n    <dt><i aria-hidden=\"true\" class=\"fa fa-calendar\" title=\"");
    // Text inside the title attribute uses STRICT_HTML escaping, while element text uses HTML
    // escaping.
    org.jamon.escaping.Escaping.STRICT_HTML
      .write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.date")), jamonWriter);
    jamonWriter.write("\"></i> ");
    org.jamon.escaping.Escaping.STRICT_HTML
      .write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.date")), jamonWriter);
    jamonWriter.write("</dt>\n    <dd>");
    org.jamon.escaping.Escaping.HTML
      .write(org.jamon.emit.StandardEmitter.valueOf(Humanize.humanizeDateTimeMediumAndTZ(revInfo.getCreatedInstant())), jamonWriter);
    jamonWriter.write("</dd>\n\n    ");
    // With no acting user, the user term and description are both left out, so the list never
    // shows an empty user row.
    if ( revInfo.getActingUser() != null)  {
      jamonWriter.write("\n    <dt><i aria-hidden=\"true\" class=\"fa fa-user\" title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML
        .write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.user")), jamonWriter);
      jamonWriter.write("\"></i> ");
      org.jamon.escaping.Escaping.STRICT_HTML
        .write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.user")), jamonWriter);
      jamonWriter.write("</dt>\n    <dd>");
      org.jamon.escaping.Escaping.HTML
        .write(org.jamon.emit.StandardEmitter.valueOf(revInfo.getActingUser().getName()), jamonWriter);
      jamonWriter.write("</dd>\n    ");
    }
    jamonWriter.write("\n\n    ");
    // The names are joined with a comma and a space, so ["A", "B"] becomes "A, B"; an empty list
    // writes no row. Guava's Joiner throws on a null element.
    if ( ! groupInfo.getAddedGroupDisplayNames().isEmpty())  {
      jamonWriter.write("\n    <dt>");
      org.jamon.escaping.Escaping.HTML
        .write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.createdGroups")), jamonWriter);
      jamonWriter.write("</dt>\n    <dd><span class=\"text-muted\">");
      org.jamon.escaping.Escaping.HTML
        .write(org.jamon.emit.StandardEmitter.valueOf(Joiner.on(", ").join(groupInfo.getAddedGroupDisplayNames())), jamonWriter);
      jamonWriter.write("</span></dd>\n    ");
    }
    jamonWriter.write("\n\n    ");
    if ( ! groupInfo.getDeletedGroupDisplayNames().isEmpty())  {
      jamonWriter.write("\n    <dt>");
      org.jamon.escaping.Escaping.HTML
        .write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.deletedGroups")), jamonWriter);
      jamonWriter.write("</dt>\n    <dd><span class=\"text-error\">");
      org.jamon.escaping.Escaping.HTML
        .write(org.jamon.emit.StandardEmitter.valueOf(Joiner.on(", ").join(groupInfo.getDeletedGroupDisplayNames())), jamonWriter);
      jamonWriter.write("</span></dd>\n    ");
    }
    jamonWriter.write("\n</dl>\n\n");
    // The tab strip is written only when some group has changes, but the two panes below are
    // written either way.
    if ( !groupInfo.getAllGroupDisplayNamesWithChanges().isEmpty())  {
      jamonWriter.write("\n<ul class=\"nav nav-tabs\">\n    <li class=\"");
      // The configuration tab is active when there are validations for new values, and the members
      // tab at the opposite test is active otherwise, so exactly one tab is marked. The pane tests
      // further down repeat the same two conditions and must stay in step with these.
      if ( !configInfo.getValidationsToNewConfigValues().isEmpty())  {
        jamonWriter.write("active");
      }
      // The click binding records the chosen pane in selectedTab, which the footer's revert button
      // reads for its visibility.
      jamonWriter.write("\">\n        <a href=\"#popupConfigPane\"\n           data-toggle=\"tab\"\n           data-bind=\"click: updateSelectedTab.bind($data, 'popupConfigPane')\">");
      org.jamon.escaping.Escaping.HTML
        .write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.configurationValues")), jamonWriter);
      jamonWriter.write("</a>\n    </li>\n    <li class=\"");
      if ( configInfo.getValidationsToNewConfigValues().isEmpty())  {
        jamonWriter.write("active");
      }
      jamonWriter.write("\">\n        <a href=\"#popupMembersPane\"\n           data-toggle=\"tab\"\n           data-bind=\"click: updateSelectedTab.bind($data, 'popupMembersPane')\">");
      org.jamon.escaping.Escaping.HTML
        .write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.groupMembership")), jamonWriter);
      jamonWriter.write("</a>\n    </li>\n</ul>\n");
    }
    jamonWriter.write("\n\n<div class=\"tab-content\">\n    <div class=\"tab-pane ");
    if ( !configInfo.getValidationsToNewConfigValues().isEmpty())  {
      jamonWriter.write("active");
    }
    jamonWriter.write("\" id=\"popupConfigPane\">\n        ");
    ConfigRevisionDiffConfigs configsInclude = new ConfigRevisionDiffConfigs(getTemplateManager());
    // The flag passed here is true when the user holds any of the required authorities for the
    // revision's service; the footer's revert check needs all of them.
    configsInclude.renderNoFlush(jamonWriter, configInfo, CurrentUser.hasAnyAuthorityForService(revInfo.getService(), configInfo.getRequiredAuthorities()));
    jamonWriter.write("\n    </div>\n\n    <div class=\"tab-pane ");
    if ( configInfo.getValidationsToNewConfigValues().isEmpty())  {
      jamonWriter.write("active");
    }
    jamonWriter.write("\" id=\"popupMembersPane\">\n        ");
    ConfigRevisionDiffMembers membersInclude = new ConfigRevisionDiffMembers(getTemplateManager());
    // The membership pane depends only on groupInfo.
    membersInclude.renderNoFlush(jamonWriter, groupInfo);
    jamonWriter.write("\n    </div>\n</div>\n\n");
  }
  
  /**
   * Dialog heading, a translated label with no revision-specific data.
   */
  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML
      .write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.revisionDetails")), jamonWriter);
    jamonWriter.write("\n");
  }
  
  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The revert branch needs both conditions. When there are no validations for new values, there
    // is nothing to revert, and only the close button is shown.
    DbService service = revInfo.getService();
    // Offer the revert action only to users allowed to change every affected config.
    if ( CurrentUser.hasAllAuthoritiesForService(service, configInfo.getRequiredAuthorities()) && !configInfo.getValidationsToNewConfigValues().isEmpty() )  {
      jamonWriter.write("\n        ");
      __jamon_innerUnit__cancelButton(jamonWriter);
      // The button closes the modal and calls revertConfig, and it is shown only while selectedTab
      // is popupConfigPane.
      jamonWriter.write("\n        <button data-dismiss=\"modal\" class=\"btn btn-danger\" data-bind=\"click: revertConfig, visible: selectedTab() === 'popupConfigPane'\">");
      org.jamon.escaping.Escaping.HTML
        .write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.revertConfigurationChanges")), jamonWriter);
      jamonWriter.write("</button>\n    ");
    } else {
      jamonWriter.write("\n        ");
      // Falls back to the close button with the unit's default clazz value.
      __jamon_innerUnit__closeButton(jamonWriter, __jamon__get_Method_Opt_clazz_default());
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n");
  }
  
  @Override
  protected void __jamon_innerUnit__end(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The URL is built for the revision's own service under the "config/revisions" path.
    String formAction = CmfPath.Service.buildGetUrl(revInfo.getService(), "config/revisions");
    // Guava's ImmutableMap.of rejects null values, so a revision without an id fails here;
    // serviceVersion is boxed to a Long.
    Map<String, Object> parameters = ImmutableMap.of("formAction", formAction, "revisionId", revInfo.getId(), "serviceVersion", serviceVersion);
    SimpleScript simpleScript = new SimpleScript(getTemplateManager());
    simpleScript.setJsPath("cloudera/cmf/configRevisions/ConfigRevisionDiffModal");
    simpleScript.setParameters(parameters);
    // The dialog id, serviceConfigDiffPopup unless the caller overrode it, is passed to the script
    // together with the parameters.
    simpleScript.renderNoFlush(jamonWriter, id);
    jamonWriter.write("\n");
  }
  
}
