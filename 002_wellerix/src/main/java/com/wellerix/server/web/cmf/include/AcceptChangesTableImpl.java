/*
 * Renders, as HTML written to a Writer, the review page for proposed configuration changes, as a
 * Jamon template implementation. renderNoFlush writes the parts in a fixed order: a stylesheet, a
 * no-changes notice, a table of settings for new roles, a table of changes to existing roles,
 * hidden inputs for database settings, a group membership popup, optional extra checkboxes, and a
 * script that passes a group-to-hosts JSON map to a client module. Both tables split AutoConfig
 * entries into runs of the same parameter display name, so that one name cell and one description
 * cell span every row of a run. All state is read from ImplData once, in the constructor, and is
 * only read after that.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.web.cmf.AcceptChangesTableUtils;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigTableUtil;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.InheritedValueInfo;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnUtil;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.common.include.ListBuilderTemplate;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each render call reads only the final fields captured at construction, so every part of the page
 * comes from the same displayAcc and option values.
 */
@SuppressWarnings({"unchecked", "split"})
public class AcceptChangesTableImpl
  extends
    org.jamon.AbstractTemplateImpl
  implements
    AcceptChangesTable.Intf
{
  // Source of every row on the page: new non-database settings, changes to existing roles,
  // database settings, and the group-to-hosts map used by the script.
  private final AutoConfigCollection displayAcc;
  // Used only by renderAutoConfigCell, which asks it for a widget for each ParamSpec to draw the
  // editable value.
  private final ConfigWidgetManager configWidgetManager;
  // Passed only to the validation list written above the new-settings table, so these errors
  // appear only when that table is shown.
  private final Set<String> globalErrors;
  // Null when the caller leaves it unset, because the optional-argument step sets null; the
  // extra-options section checks for both null and empty.
  private final List<ReviewOption> extraReviewOptions;
  // Keyed by AutoConfig name; a present key puts that cell in ERROR state and its value becomes
  // the message under the widget. Null when not supplied.
  private final Map<String, String> autoConfigNamesToErrors;
  // Defaults to true; when false, the category column header is left empty in both tables, but the
  // column itself stays.
  private final boolean showGroupTip;
  
  
  // Splits the entries into runs of consecutive entries that share a display name. Only adjacent
  // entries merge, so the input order decides the grouping: display names A, A, B, A give [[A, A],
  // [B], [A]]. An empty input gives an empty list.
  private static List<List<AutoConfig>> groupAutoConfigsByParam(
      Collection<AutoConfig> autoConfigList) {
    
    List<AutoConfig> lastList = null;
    List<List<AutoConfig>> acByParamSpec = Lists.newArrayList();
    
    for (AutoConfig ac : autoConfigList) {
      
      // The first element of the current run is the reference. It always exists, because every new
      // run is created holding the entry that started it.
      if (lastList == null || !ac.getParamSpecDisplayName().equals(
          lastList.get(0).getParamSpecDisplayName())) {
        
        List<AutoConfig> newList = Lists.newArrayList();
        newList.add(ac);
        acByParamSpec.add(newList);
        lastList = newList;
      } else {
        lastList.add(ac);
      }
    }
    
    return acByParamSpec;
  }
  
  // Fills in defaults for optional arguments the caller did not set: null for the extra review
  // options and for the error map, and true for showGroupTip. Values the caller did set are left
  // as they are.
  protected static AcceptChangesTable.ImplData __jamon_setOptionalArguments(final AcceptChangesTable.ImplData implData)
  {
    if (!implData.getExtraReviewOptions__IsNotDefault())
    {
      implData.setExtraReviewOptions(null);
    }
    if (!implData.getAutoConfigNamesToErrors__IsNotDefault())
    {
      implData.setAutoConfigNamesToErrors(null);
    }
    if (!implData.getShowGroupTip__IsNotDefault())
    {
      implData.setShowGroupTip(true);
    }
    return implData;
  }
  public AcceptChangesTableImpl(org.jamon.TemplateManager p_templateManager, AcceptChangesTable.ImplData p_implData)
  {
    // Defaults are applied inside the super call, before the field assignments below, so the
    // getters already return the defaulted values when the fields are read.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    displayAcc = p_implData.getDisplayAcc();
    configWidgetManager = p_implData.getConfigWidgetManager();
    globalErrors = p_implData.getGlobalErrors();
    extraReviewOptions = p_implData.getExtraReviewOptions();
    autoConfigNamesToErrors = p_implData.getAutoConfigNamesToErrors();
    showGroupTip = p_implData.getShowGroupTip();
  }
  
  // The notice and the two tables depend on displayAcc. The notice appears only when both change
  // maps are empty, and each table appears only when its own map is non-empty, so the notice never
  // shows together with a table.
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The stylesheet is written first, so its rules are in place before any of the table markup
    // that uses them.
    Css cssTemplate = new Css(getTemplateManager());
    cssTemplate.renderNoFlush(jamonWriter, "/static/cms/css/ServiceConfig.css");
    jamonWriter.write("\n");
    renderNoChanges(jamonWriter);
    jamonWriter.write("\n");
    renderNewAutoConfigs(jamonWriter);
    jamonWriter.write("\n");
    renderExistingAutoConfigs(jamonWriter);
    jamonWriter.write("\n");
    renderHiddenAutoConfigs(jamonWriter);
    jamonWriter.write("\n");
    WizardGroupMembershipPopup wizardGroupMembershipPopup = new WizardGroupMembershipPopup(getTemplateManager());
    wizardGroupMembershipPopup.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");
    renderExtraReviewOptions(jamonWriter);
    // The script sets a masked password string and turns off the before-unload prompt and
    // client-side validation. Its container selector matches the class that both tables and the
    // no-changes table carry.
    jamonWriter.write("\n\n<script type=\"text/javascript\">\n    require([\"cloudera/cmf/include/AcceptChangesTable\"], function (AcceptChangesTable) {\n        jQuery(function($) {\n            var serviceConfigOptions = {};\n            serviceConfigOptions.saveConfigTip = \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.saveConfigTip")), jamonWriter);
    jamonWriter.write("\";\n            serviceConfigOptions.passwordMask = \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("******"), jamonWriter);
    jamonWriter.write("\";\n            serviceConfigOptions.disableBeforeUnloadTip = true;\n            serviceConfigOptions.disableJSValidation = true;\n\n            var options = {\n                serviceConfigOptions : serviceConfigOptions,\n                containerSelector : \".acceptChangesTable\",\n                groupToHosts : ");
    // The JSON is written with NONE escaping because it is inserted as a JavaScript object
    // literal, and HTML escaping would change its characters.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(AcceptChangesTableUtils.getGroupToHostsJSON(displayAcc)), jamonWriter);
    jamonWriter.write("\n            }\n            var module = new AcceptChangesTable(options);\n        });\n    });\n</script>\n\n");
    // The list builder template is appended after the script, as the last output of the page.
    ListBuilderTemplate listBuilderTemplate = new ListBuilderTemplate(getTemplateManager());
    listBuilderTemplate.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n");
  }
  
  /**
   * Render the description for a given param.
   *
   * @param jamonWriter the writer to render to
   * @param ac the auto conf
   */
  private void renderParamDescription(final Writer jamonWriter, final AutoConfig ac)
      throws IOException
  {
    jamonWriter.write("<p class=\"description\">");
    // Written with NONE escaping, so any markup in the parameter description is emitted as HTML
    // rather than shown as text.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(ac.getParamSpec().getDescription()), jamonWriter);
    jamonWriter.write("</p>\n");
  }
  
  /**
   * Renders the database auto confs as hidden inputs.
   *
   * @param jamonWriter the writer to render to
   */
  private void renderHiddenAutoConfigs(final Writer jamonWriter)
      throws IOException
  {
    // Database settings get no visible row, but each is posted with the form under its AutoConfig
    // name, carrying its new value.
    for(AutoConfig ac : displayAcc.getDbSettings())
    {
      jamonWriter.write("\n    <input type=\"hidden\" name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(ac.getName()), jamonWriter);
      jamonWriter.write("\" value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(ac.getNewValue()), jamonWriter);
      jamonWriter.write("\"/>\n");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Render any extra review options.
   *
   * @param jamonWriter writer to render to
   */
  private void renderExtraReviewOptions(final Writer jamonWriter)
      throws IOException
  {
    // The null check covers the default set when the caller omits the list; an empty list also
    // leaves the section out, so only a newline is written.
    if (extraReviewOptions != null && !extraReviewOptions.isEmpty())
    {
      jamonWriter.write("\n<h2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.extraOptions")), jamonWriter);
      jamonWriter.write("</h2>\n<div class=\"well\">\n    <div class=\"control-group\">\n    ");
      for (ReviewOption option : extraReviewOptions)
      {
        jamonWriter.write("\n        <div class=\"controls\">\n            <div class=\"checkbox\">\n                <label>\n                <input type=\"checkbox\" name=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(option.name), jamonWriter);
        jamonWriter.write("\" value=\"true\" ");
        // The box starts checked when option.value is true. An unchecked box submits nothing, so
        // only checked options post name=true.
        if (option.value)
        {
          jamonWriter.write("checked=\"checked\"");
        }
        jamonWriter.write("/>\n                ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(option.description), jamonWriter);
        jamonWriter.write("\n                </label>\n            </div>\n            ");
        // The warning line appears only for options that have one, and its text is written without
        // escaping.
        if (option.warning != null)
        {
          jamonWriter.write("\n            <p class=\"text-warning\">");
          org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(option.warning), jamonWriter);
          jamonWriter.write("</p>\n            ");
        }
        jamonWriter.write("\n        </div>\n    ");
      }
      jamonWriter.write("\n    </div>\n</div>\n");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Render the existing config changes table.
   *
   * @param jamonWriter the writer to render to
   */
  private void renderExistingAutoConfigs(final Writer jamonWriter)
      throws IOException
  {
    // The header row is written once, before the service loop. Each service then adds a bold
    // heading row, followed by its parameter groups.
    Multimap<DbService,AutoConfig> serviceToExistingAutoConfigs = displayAcc.getServiceToExistingRoleChanges();
    if (!serviceToExistingAutoConfigs.isEmpty())
    {
      jamonWriter.write("\n<br/>\n<div class=\"alert alert-info alert-block alert-standalone\">\n    ");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepAcceptChangesCurrentRoles")), jamonWriter);
      jamonWriter.write("\n</div>\n<table class=\"table acceptChangesTable\">\n<thead>\n    <tr>\n        <th class=\"wrap\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.parameter")), jamonWriter);
      jamonWriter.write("</th>\n        <th class=\"nowrap\">");
      renderCategoryHeader(jamonWriter);
      jamonWriter.write("</th>\n        <th colspan=\"2\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.value")), jamonWriter);
      jamonWriter.write("</th>\n        <th class=\"wrap\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.description")), jamonWriter);
      jamonWriter.write("</th>\n    </tr>\n    ");
      for (DbService service : serviceToExistingAutoConfigs.keySet())
      {
        jamonWriter.write("\n    ");
        Collection<AutoConfig> autoConfigList = serviceToExistingAutoConfigs.get(service);
        jamonWriter.write("<tr>\n        <td colspan=\"5\" class=\"bold\">\n            ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.service")), jamonWriter);
        jamonWriter.write(" ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(service.getDisplayName()), jamonWriter);
        jamonWriter.write("\n        </td>\n    </tr>\n</thead>\n<tbody>\n    ");
        // Grouping is done within one service's entries, so a run never crosses from one service
        // to the next.
        List<List<AutoConfig>> acByParamSpec = groupAutoConfigsByParam(autoConfigList);
        for (List<AutoConfig> acs : acByParamSpec)
        {
          jamonWriter.write("\n        ");
          // Every entry in this table gets a row, so the run size is the rowspan as it stands. The
          // new-settings table, by contrast, must first count the entries that pass its filter.
          int length = acs.size();
          for (int i = 0; i < length; i++)
          {
            jamonWriter.write("\n            ");
            AutoConfig ac = acs.get(i);
            jamonWriter.write("<tr ");
            // Only row 0 writes the name and description cells, each with rowspan equal to the run
            // size. For a run of 3, row 0 fills all five columns, and rows 1 and 2 write only the
            // category and value cells, which take three columns.
            if (i == 0)
            {
              jamonWriter.write("class=\"first-parameter\"");
            }
            jamonWriter.write(">\n                ");
            if (i == 0)
            {
              jamonWriter.write("\n                <td class=\"wrap\" rowspan=\"");
              org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(length), jamonWriter);
              jamonWriter.write("\">\n                    ");
              // isRequired is passed as false, so no required asterisk is shown in the
              // existing-changes table.
              renderParamSpecName(jamonWriter, ac, false);
              jamonWriter.write("\n                </td>\n                ");
            }
            jamonWriter.write("\n                <td class=\"nowrap\">\n                    ");
            renderCategory(jamonWriter, ac);
            jamonWriter.write("\n                </td>\n                ");
            // Editable entries get the same widget cell as the new-settings table. Other entries
            // get two read-only values: the new value and the current value.
            if (ac.isEditable())
            {
              jamonWriter.write("\n                <td colspan=\"2\" class=\"wrap value ");
              if (!ac.getParamSpec().isDisabled())
              {
                jamonWriter.write("editable");
              }
              jamonWriter.write("\">\n                    ");
              renderAutoConfigCell(jamonWriter, ac);
              jamonWriter.write("\n                </td>\n                ");
            } else
            {
              // The new value's hidden input is enabled and marked with a check icon. Because
              // disabled inputs are left out of form submission, the markup as written submits
              // only the new value under this name.
              jamonWriter.write("\n                <td colspan=\"2\">\n                    <div class=\"valueContainer hoverable\">\n                        <div class=\"newValue\">\n                             <i class=\"fa fa-check\"></i>\n                             <input type=\"hidden\"\n                                 class=\"newAutoConfig\"\n                                 name=\"");
              org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(ac.getName()), jamonWriter);
              jamonWriter.write("\"\n                                 value=\"");
              org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(ac.getNewValue()), jamonWriter);
              jamonWriter.write("\"\n                             />\n                             ");
              renderParamSpecValue(jamonWriter, ac.getParamSpec(),
                        ac.getNewValue());
              jamonWriter.write("\n                        </div>\n                    </div>\n\n                    <div class=\"valueContainer hoverable\">\n                        <div class=\"currentValue\">\n                             <i class=\"fa fa-check\" style=\"visibility:hidden\"></i>\n                             <input type=\"hidden\"\n                                 class=\"currentAutoConfig\"\n                                 name=\"");
              org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(ac.getName()), jamonWriter);
              jamonWriter.write("\"\n                                 value=\"");
              // The current value's input has the same name but is disabled, and its icon is
              // hidden, so it starts as the unselected choice.
              org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(ac.getCurrentValue()), jamonWriter);
              jamonWriter.write("\"\n                                 disabled=\"disabled\"\n                             />\n                             ");
              renderParamSpecValue(jamonWriter, ac.getParamSpec(),
                        ac.getCurrentValue());
              jamonWriter.write("\n                             (");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.currentValue")), jamonWriter);
              jamonWriter.write(")\n                        </div>\n                    </div>\n                </td>\n                ");
            }
            jamonWriter.write("\n                ");
            if (i == 0)
            {
              jamonWriter.write("\n                <td class=\"wrap\" rowspan=\"");
              org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(length), jamonWriter);
              jamonWriter.write("\">\n                    ");
              renderParamDescription(jamonWriter, ac);
              jamonWriter.write("\n                </td>\n                ");
            }
            jamonWriter.write("\n            </tr>\n        ");
          }
        }
      }
      jamonWriter.write("</tbody>\n</table>\n");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Render a single auto config change.
   *
   * @param jamonWriter the writer to render to
   * @param ac the auto conf
   */
  private void renderAutoConfigCell(final Writer jamonWriter, final AutoConfig ac)
      throws IOException
  {
    // Builds a ConfigContext from the entry's validation context, reads the inherited value, and
    // compares it with the proposed new value to decide whether the widget shows an override. For
    // example, an inherited value of 1024 with a new value of 2048 gives isOverride true.
    ValidationContext vc = ac.getValidationContext();
    ParamSpec<?> ps = ac.getParamSpec();
    String value = ac.getNewValue();
    // Always false here, so every widget drawn by this method is editable. Non-editable entries
    // are handled by the callers instead.
    boolean readOnly = false;
    ConfigContext configContext = new ConfigContext(vc);
    InheritedValueInfo info = ConfigTableUtil.getSafeInheritedValue(vc, configContext);
    boolean isOverride = !info.getInheritedValue().equals(value);
    // Error state depends only on whether the entry's name is a key in the map. When the map is
    // null or lacks the name, the state is CHECK.
    boolean isError = (autoConfigNamesToErrors != null && autoConfigNamesToErrors.containsKey(ac.getName()));
    Validation.ValidationState state =
          isError ? Validation.ValidationState.ERROR
                  : Validation.ValidationState.CHECK;
    ConfigWidgetManager.ConfigWidget widget = configWidgetManager.getWidget(ps);
    // The input name is set just before renderTo on each call, so the submitted field is named
    // after this AutoConfig, which is the same name the hidden inputs elsewhere use.
    widget.setCustomInputName(ac.getName());
    widget.renderTo(jamonWriter, vc, ps, info, value, state,
          isOverride, configContext, readOnly);
    // The message comes from the same map that set the ERROR state. It is HTML-escaped and placed
    // under the widget.
    if (isError)
    {
      jamonWriter.write("\n    <p class=\"help-block error\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(autoConfigNamesToErrors.get(ac.getName())), jamonWriter);
      jamonWriter.write("</p>\n");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Render the name of the category (service wide, role config group or host) for a param.
   *
   * @param jamonWriter the writer to render to
   * @param ac the auto conf
   */
  private void renderCategory(final Writer jamonWriter, final AutoConfig ac)
      throws IOException
  {
    // A role takes precedence over a group: when a role is present, its host is shown without a
    // link. Otherwise a group shows its display name and a members link. With neither, the entry
    // is labelled service-wide.
    DbRole role = ac.getRole();
    DbRoleConfigGroup group = ac.getRoleConfigGroup();
    if (role != null)
    {
      jamonWriter.write("\n        <span class=\"configRoleHost\">\n            ");
      HostLink hostLink = new HostLink(getTemplateManager());
      hostLink.setMakeLink(false);
      hostLink.renderNoFlush(jamonWriter, ac.getRole().getHost(), "Accept Changes Table");
      jamonWriter.write("\n        </span>\n    ");
    }
    else if (group != null)
    {
      jamonWriter.write("\n        <span class=\"field-label\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(group.getDisplayName()), jamonWriter);
      // The link carries the group's name, its display name and its humanized role type as data
      // attributes, for use by page script.
      jamonWriter.write("</span>\n        <br />\n        <a href=\"#\"\n                class=\"showMembers\"\n                data-name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(group.getName()), jamonWriter);
      jamonWriter.write("\"\n                data-display-name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(group.getDisplayName()), jamonWriter);
      jamonWriter.write("\"\n                data-role-type=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.humanizeRoleType(group.getRoleType())), jamonWriter);
      jamonWriter.write("\"\n            >");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.showMembers")), jamonWriter);
      jamonWriter.write("<i class=\"popupLink\"></i></a>\n    ");
    }
    else
    {
      jamonWriter.write("\n        <span class=\"field-label\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.serviceWide")), jamonWriter);
      jamonWriter.write("</span>\n    ");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Render the config changes table.
   *
   * @param jamonWriter the writer to render to
   */
  private void renderNewAutoConfigs(final Writer jamonWriter)
      throws IOException
  {
    // The validation list, with per-entry and global errors, is written before the info message
    // and table, and only when there is at least one service with new settings.
    Multimap<DbService,AutoConfig> serviceToNewAutoConfigs = displayAcc.getServiceToNewNonDbRoleSettings();
    if (!serviceToNewAutoConfigs.isEmpty())
    {
      jamonWriter.write("\n");
      AcceptChangesValidationList validationList = new AcceptChangesValidationList(getTemplateManager());
      validationList.renderNoFlush(jamonWriter, autoConfigNamesToErrors, globalErrors);
      jamonWriter.write("\n<div class=\"alert alert-info alert-standalone\">\n    ");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepAcceptChangesNewRoles")), jamonWriter);
      jamonWriter.write("\n</div>\n\n<table class=\"table acceptChangesTable\">\n<thead>\n<tr>\n    <th class=\"wrap\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.parameter")), jamonWriter);
      jamonWriter.write("</th>\n    <th class=\"nowrap\">");
      renderCategoryHeader(jamonWriter);
      jamonWriter.write("</th>\n    <th colspan=\"2\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.value")), jamonWriter);
      jamonWriter.write("</th>\n    <th class=\"wrap\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.description")), jamonWriter);
      jamonWriter.write("</th>\n</tr>\n");
      for (DbService service : serviceToNewAutoConfigs.keySet())
      {
        jamonWriter.write("\n");
        Collection<AutoConfig> autoConfigList = serviceToNewAutoConfigs.get(service);
        // The service heading is skipped for an empty list. An empty list also produces no groups,
        // so only the section markup follows.
        if (!autoConfigList.isEmpty())
        {
          jamonWriter.write("\n    <tr>\n        <td colspan=\"5\" class=\"bold\">\n            ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.service")), jamonWriter);
          jamonWriter.write(" ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(service.getDisplayName()), jamonWriter);
          jamonWriter.write("\n        </td>\n    </tr>\n");
        }
        jamonWriter.write("\n</thead>\n\n<tbody>\n    ");
        List<List<AutoConfig>> acByParamSpec = groupAutoConfigsByParam(autoConfigList);
        for (List<AutoConfig> acs : acByParamSpec)
        {
          jamonWriter.write("\n        ");
          // Entries that fail the filter below write no row, so the rowspan counts only the rows
          // that are written, and the first written row carries the name and description cells.
          int shownCount = 0;
          for (AutoConfig shown : acs)
          {
            if (!DbTestConnUtil.isDbTestConnParamSpec(shown.getParamSpec()) && shown.isEditable())
            {
              shownCount++;
            }
          }
          // For example, with a run [x, y, z] where y is filtered out, shownCount is 2. Row x
          // carries the name and description with rowspan 2, y writes nothing, and z writes only
          // its category and value cells. If all three are filtered out, no row is written.
          boolean isFirstShown = true;
          for (int i = 0; i < acs.size(); i++)
          {
            jamonWriter.write("\n            ");
            AutoConfig ac = acs.get(i);
            // Database test-connection parameters and non-editable entries are left out of this
            // table. Unlike the existing-changes table, a non-editable entry gets no read-only row
            // here.
            if (!DbTestConnUtil.isDbTestConnParamSpec(ac.getParamSpec()) && ac.isEditable())
            {
              jamonWriter.write("\n                ");
              // isFirstShown decides whether this row carries the rowspan name and description cells
              // shared by the whole group.
              renderNewAutoConfigRow(jamonWriter, ac, isFirstShown, shownCount);
              isFirstShown = false;
              jamonWriter.write("\n            ");
            }
            jamonWriter.write("\n        ");
          }
          jamonWriter.write("\n    ");
        }
        jamonWriter.write("\n");
      }
      jamonWriter.write("\n</tbody>\n</table>\n");
    }
    jamonWriter.write("\n");
  }
  
  // Writes one row of the new-settings table. When isFirst is true, the row is marked
  // first-parameter and also writes the name and description cells, which span length rows. The
  // value cell is marked editable unless the ParamSpec is disabled.
  private void renderNewAutoConfigRow(final Writer jamonWriter, final AutoConfig ac, final boolean isFirst, final int length)
      throws IOException
  {
    jamonWriter.write("<tr class=\"configRow ");
    if (isFirst)
    {
      jamonWriter.write("first-parameter");
    }
    jamonWriter.write("\">\n    ");
    // Whether the parameter is required is judged against the owning service's version, and it
    // controls the asterisk after the name.
    boolean isRequired = ac.getParamSpec().isRequired(ac.getService().getServiceVersion());
    if (isFirst)
    {
      jamonWriter.write("\n    <td class=\"wrap\" rowspan=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(length), jamonWriter);
      jamonWriter.write("\">\n        ");
      renderParamSpecName(jamonWriter, ac, isRequired);
      jamonWriter.write("\n    </td>\n    ");
    }
    jamonWriter.write("\n    <td class=\"nowrap\">\n        ");
    renderCategory(jamonWriter, ac);
    jamonWriter.write("\n    </td>\n    <td colspan=\"2\" class=\"wrap value ");
    if (!ac.getParamSpec().isDisabled())
    {
      jamonWriter.write("editable");
    }
    jamonWriter.write("\">\n        ");
    renderAutoConfigCell(jamonWriter, ac);
    jamonWriter.write("\n    </td>\n    ");
    if (isFirst)
    {
      jamonWriter.write("\n    <td class=\"wrap\" rowspan=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(length), jamonWriter);
      jamonWriter.write("\">\n        ");
      renderParamDescription(jamonWriter, ac);
      jamonWriter.write("\n    </td>\n    ");
    }
    jamonWriter.write("\n</tr>\n");
  }
  
  /**
   * Render a message that no changes are needed.
   *
   * @param jamonWriter the writer to render to
   */
  private void renderNoChanges(final Writer jamonWriter)
      throws IOException
  {
    // The notice is shown only when both change maps are empty. Database settings are not counted,
    // so their hidden inputs are still written below the notice.
    if (displayAcc.getServiceToNewNonDbRoleSettings().isEmpty() &&
          displayAcc.getServiceToExistingRoleChanges().isEmpty())
    {
      jamonWriter.write("\n<table class=\"table acceptChangesTable\">\n<tbody>\n        <tr>\n            <td colspan=\"4\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepAcceptChangesNoChanges")), jamonWriter);
      jamonWriter.write("</td>\n        </tr>\n</tbody>\n</table>\n");
    }
    jamonWriter.write("\n");
  }
  
  // Writes the display name, followed by an asterisk when the parameter is required, and below it
  // the property name for the service's version.
  private void renderParamSpecName(final Writer jamonWriter, final AutoConfig ac, final boolean isRequired)
      throws IOException
  {
    jamonWriter.write("<span class=\"field-label\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(ac.getParamSpecDisplayName()), jamonWriter);
    if (isRequired)
    {
      jamonWriter.write("<span class=\"req\">*</span>");
    }
    jamonWriter.write("\n    </span>\n    <br />\n    <span class=\"configLegacyName\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(ac.getParamSpec().getPropertyName(ac.getService().getServiceVersion())), jamonWriter);
    jamonWriter.write("</span>\n");
  }
  
  // The title attribute holds the full humanized value, while the visible text uses the rounded
  // form, so hovering reveals the value before rounding.
  private void renderParamSpecValue(final Writer jamonWriter, final ParamSpec<?> paramSpec, final String value)
      throws IOException
  {
    jamonWriter.write("<span title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.humanizeParamSpecValue(paramSpec, value)), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.humanizeParamSpecValueWithRounding(paramSpec, value)), jamonWriter);
    jamonWriter.write("</span>\n");
  }
  
  // With showGroupTip false, only a newline is written, leaving the category header cell empty in
  // both tables.
  private void renderCategoryHeader(final Writer jamonWriter)
      throws IOException
  {
    if(showGroupTip)
    {
      jamonWriter.write("\n        ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.group")), jamonWriter);
      jamonWriter.write("\n        <span class=\"showTooltip\" data-placement=\"right\" href=\"#\" rel=\"tooltip\"\n            title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.groupTooltip")), jamonWriter);
      jamonWriter.write("\"><i aria-hidden=\"true\" class=\"fa fa-question-circle\"></i></span>\n    ");
    }
    jamonWriter.write("\n");
  }
}
