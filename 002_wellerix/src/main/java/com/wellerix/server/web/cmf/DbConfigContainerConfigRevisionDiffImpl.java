/*
 * Writes the revision diff dialog's content on top of the modal base. The constructor fills in
 * defaults for unset optional arguments, hands the ImplData to the base and copies the values it
 * needs into final fields; the base layout then calls the body, title, footer and end units. The
 * body lists revision metadata and embeds the value diff. The footer picks between a revert action
 * and a plain close button, and the end unit emits the script that drives the dialog in the
 * browser.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.Enums;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class DbConfigContainerConfigRevisionDiffImpl extends ModalDialogBaseImpl implements com.wellerix.server.web.cmf.DbConfigContainerConfigRevisionDiff.Intf
{
  /**
   * Defaults apply only to arguments the caller left unset: dialogClass becomes modal-xl and id
   * becomes dbConfigContainerDiffPopup, then the base fills its own optional arguments. Returns
   * the same ImplData so it can run inline in the super call.
   */
  protected static DbConfigContainerConfigRevisionDiff.ImplData __jamon_setOptionalArguments(DbConfigContainerConfigRevisionDiff.ImplData p_implData)
  {
    if(! p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-xl");
    }
    if(! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("dbConfigContainerDiffPopup");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public DbConfigContainerConfigRevisionDiffImpl(org.jamon.TemplateManager p_templateManager, DbConfigContainerConfigRevisionDiff.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // These reads come after super, so they see the defaults applied above.
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    revInfo = p_implData.getRevInfo();
    dbConfigContainer = p_implData.getDbConfigContainer();
    configInfo = p_implData.getConfigInfo();
  }

  private final String dialogClass;

  private final String id;

  private final ConfigRevisionInfo revInfo;

  private final DbConfigContainer dbConfigContainer;

  private final DiffConfigInfo configInfo;

  /**
   * Body: the message, the creation time and, when present, the acting user, followed by a single
   * configuration values tab that holds the diff.
   */
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<dl class=\"dl-inline no-margin\">\n    <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.message") ), jamonWriter);
    jamonWriter.write("</dt>\n    <dd>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( revInfo.getMessage() ), jamonWriter);
    jamonWriter.write("</dd>\n    <dt><i aria-hidden=\"true\" class=\"fa fa-calendar\" title=\"");
    // Inside the quoted title attribute the stricter escaping is used, while text content uses
    // plain HTML escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.date") ), jamonWriter);
    jamonWriter.write("\"></i> ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.date") ), jamonWriter);
    jamonWriter.write("</dt>\n    <dd>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeDateTimeMediumAndTZ(revInfo.getCreatedInstant()) ), jamonWriter);
    jamonWriter.write("</dd>\n    ");
    // A revision with no acting user simply omits the user row.
    if (revInfo.getActingUser() != null) {
      jamonWriter.write("\n    <dt><i aria-hidden=\"true\" class=\"fa fa-user\" title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.user") ), jamonWriter);
      jamonWriter.write("\"></i> ");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.user") ), jamonWriter);
      jamonWriter.write("</dt>\n    <dd>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( revInfo.getActingUser().getName() ), jamonWriter);
      jamonWriter.write("</dd>\n    ");
    }
    // The tab id popupConfigPane must match the string that the footer's revert button compares
    // selectedTab() against, or that button stays hidden.
    jamonWriter.write("\n</dl>\n\n<ul class=\"nav nav-tabs\">\n    <li class=\"active\">\n        <a href=\"#popupConfigPane\"\n           data-toggle=\"tab\"\n           data-bind=\"click: updateSelectedTab.bind($data, 'popupConfigPane')\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.configurationValues") ), jamonWriter);
    jamonWriter.write("</a>\n    </li>\n</ul>\n\n<div class=\"tab-content\">\n    <div class=\"tab-pane active\" id=\"popupConfigPane\">\n            ");
    com.wellerix.server.web.cmf.include.ConfigRevisionDiffConfigs configRevisionDiffConfigs = new com.wellerix.server.web.cmf.include.ConfigRevisionDiffConfigs(getTemplateManager());
    // The diff include receives whether the current user holds ROLE_ADMIN.
    configRevisionDiffConfigs.renderNoFlush(jamonWriter, configInfo, CurrentUser.hasAuthority("ROLE_ADMIN"));
    jamonWriter.write("\n    </div>\n</div>\n\n");
  }

  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.revisionDetails") ), jamonWriter);
    jamonWriter.write("\n");
  }

  protected void __jamon_innerUnit__footer(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Revert is offered only if the user holds all authorities the diff requires and there is at
    // least one validation for the new values; otherwise only a close button with the default
    // class is shown.
    if (CurrentUser.hasAllAuthorities(configInfo.getRequiredAuthorities()) && !configInfo.getValidationsToNewConfigValues().isEmpty()  ) {
      jamonWriter.write("\n        ");
      __jamon_innerUnit__cancelButton(jamonWriter);
      jamonWriter.write("\n        <button data-dismiss=\"modal\" class=\"btn btn-danger\" data-bind=\"click: revertConfig, visible: selectedTab() === 'popupConfigPane'\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.revertConfigurationChanges") ), jamonWriter);
      jamonWriter.write("</button>\n    ");
    } else {
      jamonWriter.write("\n        ");
      __jamon_innerUnit__closeButton(jamonWriter, __jamon__get_Method_Opt_clazz_default());
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n");
  }

  protected void __jamon_innerUnit__end(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    String formAction = "";
    // A null container or any type other than ALL_HOSTS posts to the settings revisions URL; only
    // ALL_HOSTS uses the hosts one.
    if (dbConfigContainer != null && dbConfigContainer.getConfigTypeEnum() == Enums.ConfigContainerType.ALL_HOSTS) {
      formAction = CmfPath.Hosts.buildGetUrl("hosts/config/revisions");
    } else {
      formAction = CmfPath.Settings.buildGetUrl("config/revisions", null);
    }
    // ImmutableMap.of rejects null values, so revInfo.getId() must be non-null here.
    Map<String,Object> parameters = ImmutableMap.of(
      "formAction", formAction,
      "revisionId", revInfo.getId());

    com.wellerix.server.web.cmf.include.SimpleScript simpleScript = new com.wellerix.server.web.cmf.include.SimpleScript(getTemplateManager());
    simpleScript.setJsPath("cloudera/cmf/configRevisions/ConfigRevisionDiffModal");
    simpleScript.setParameters(parameters);
    // The script is rendered with the dialog id so it attaches to this modal.
    simpleScript.renderNoFlush(jamonWriter, id);
    jamonWriter.write("\n");
  }
}
