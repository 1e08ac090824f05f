/*
 * Renders the HTML table rows that list configuration parameters. Each map entry pairs a config
 * context with its validations. In wizard mode a service-level context gets a section header
 * first. Then each validation whose parameter context equals the filter context becomes a
 * four-column row: category, name, value and description. The value cell adds validation messages
 * and, for role config group and all-hosts contexts, a summary of role-level overrides. The
 * constructor copies the template arguments into final fields that every render step reads.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigTableUtil;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.InheritedValueInfo;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ConfigTableRowsImpl
  extends AbstractTemplateImpl
  implements ConfigTableRows.Intf
{
  
  /**
   * Fills in the optional arguments the caller left unset: wizardMode becomes false and currentUrl
   * becomes null. It runs inside the super call, before the constructor reads the arguments, so
   * the fields always see these defaults.
   */
  protected static ConfigTableRows.ImplData __jamon_setOptionalArguments(ConfigTableRows.ImplData p_implData)
  {
    if(!p_implData.getWizardMode__IsNotDefault())
    {
      p_implData.setWizardMode(false);
    }
    if(!p_implData.getCurrentUrl__IsNotDefault())
    {
      p_implData.setCurrentUrl(null);
    }
    return p_implData;
  }
  
  public ConfigTableRowsImpl(TemplateManager p_templateManager, ConfigTableRows.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    contextToVC = p_implData.getContextToVC();
    configWidgetManager = p_implData.getConfigWidgetManager();
    filterParamContext = p_implData.getFilterParamContext();
    wizardMode = p_implData.getWizardMode();
    currentUrl = p_implData.getCurrentUrl();
  }
  
  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // Read once per render and reused for every row. It drives both the editable cell class and
    // the widget's readOnly flag.
    boolean isAdmin = CurrentUser.isAdmin();
    
    // Rows come out in the map's iteration order, one group of rows per context.
    for (Map.Entry<ConfigContext, ValidationCollection> e : contextToVC.entrySet())
    {
    
      jamonWriter.write("\n    ");
      final ValidationCollection vc = e.getValue();
      final ConfigContext configContext = e.getKey();
      final Collection<Validation> validations = vc.getParamValidations();
    
    
      // The header row spans all four columns and appears only for service-level contexts in
      // wizard mode.
      if (wizardMode && configContext.getType() == ConfigContext.Type.SERVICE) {
      
        jamonWriter.write("\n        <tr>\n            <td colspan=\"4\" class=\"sectionHead\">\n                ");
        Escaping.HTML
          .write(StandardEmitter.valueOf(I18n.t("label.service"))
          , jamonWriter);
        jamonWriter.write(" ");
        Escaping.HTML
          .write(StandardEmitter.valueOf(configContext.getService().getDisplayName())
          , jamonWriter);
        jamonWriter.write("\n            </td>\n        </tr>\n    ");
      
      }
      
      jamonWriter.write("\n    ");
    
      for (Validation validation : validations) {
      
        jamonWriter.write("\n        ");
      
        ValidationContext validationContext = validation.getContext();
        ParamSpec<?> paramSpec = validationContext.getParamSpec();
      
        // The context is compared by reference. Parameters from other contexts are skipped, but
        // the whitespace written just above is still emitted for them.
        if (paramSpec.getContext() != filterParamContext) {
          continue;
        }
      
        // A non-admin user never gets an editable cell. An admin also loses editing when the spec
        // is disabled. Either way the cell gets the enterprise-feature tooltip below.
        boolean isEditable = isAdmin && !paramSpec.isDisabled();
        // Holds an empty string when the spec has no feature, so the tooltip message still gets an
        // argument.
        final String featureName =
          paramSpec.getFeature() == null ? "" : I18n.t(paramSpec.getFeature().getDescID());
      
        jamonWriter.write("<tr class=\"configRow\">\n            <td class=\"wrap hidden category\">\n                ");
        __jamon_innerUnit__renderDisplayGroup(jamonWriter, validationContext, configContext);
        jamonWriter.write("\n            </td>\n            <td class=\"wrap name\">\n                ");
        __jamon_innerUnit__renderName(jamonWriter, validation, configContext);
        jamonWriter.write("\n            </td>\n            <td class=\"wrap value ");
        if (isEditable) {
          jamonWriter.write("editable");
        }
        jamonWriter.write("\"\n            ");
        if (!isEditable) {
          jamonWriter.write("title=\"");
          // STRICT_HTML is used because the text lands inside an attribute value.
          Escaping.STRICT_HTML
            .write(StandardEmitter.valueOf(I18n.t("message.license.enterpriseFeature", featureName))
            , jamonWriter);
          jamonWriter.write("\"");
        }
        jamonWriter.write(" >\n                ");
        __jamon_innerUnit__renderValue(jamonWriter, vc, validation, configContext, isAdmin);
        jamonWriter.write("\n            </td>\n            <td class=\"wrap\">\n                ");
        __jamon_innerUnit__renderDesc(jamonWriter, paramSpec);
        jamonWriter.write("\n            </td>\n        </tr>\n    ");
      
      }
      
      jamonWriter.write("\n");
    
    }
    
    jamonWriter.write("\n\n");
  }
  
  /**
   * Summarises the role-level overrides of one parameter within a role config group. The role type
   * comes from the validation level: the role's type at ROLE, the group's type at
   * ROLE_CONFIG_GROUP, otherwise null.
   */
  protected void __jamon_innerUnit__renderOverride(Writer jamonWriter, DbService service, DbRoleConfigGroup group, ValidationContext validationContext, boolean wizardMode, String currentUrl)
    throws IOException
  {
    String validationRoleType = null;
    switch(validationContext.getLevel()) {
      case ROLE:
        validationRoleType = validationContext.getRole().getRoleType();
        break;
      case ROLE_CONFIG_GROUP:
        validationRoleType = validationContext.getRoleConfigGroup().getRoleType();
        break;
      default:
        break;
    }
      
    
    final List<DbConfig> overrides = service.getRoleLevelOverridesForGroup(
      validationContext.getParamSpec().getTemplateName(), validationRoleType, group);
    
    // In wizard mode the edit link returns to currentUrl, which may be the null default. Otherwise
    // it returns to the service's configuration page.
    String returnUrl = currentUrl;
    if (!wizardMode) {
      returnUrl = CmfPath.to(CmfPath.Type.CONFIG, service);
    }
    
    // There are three outcomes. If overrides exist, a collapsed toggler shows the count and a
    // list. If there are none outside wizard mode, a link to create overrides is shown. If there
    // are none in wizard mode, only a newline is written.
    if (!overrides.isEmpty()) {
      jamonWriter.write("\n<div class=\"Toggler override\" data-element-direction=\"next\" data-element-selector=\"ul\">\n    <i class=\"icon-chevron-right\"></i>\n    ");
      // The same count is worded as hosts that differ in wizard mode, and as an override message
      // otherwise.
      if (wizardMode) {
        jamonWriter.write("\n        <span class=\"default\">");
        Escaping.HTML
          .write(StandardEmitter.valueOf(I18n.t("message.nHostsAreDifferent", new Object[] { overrides.size() }))
          , jamonWriter);
        jamonWriter.write("</span>\n    ");
      } else {
        jamonWriter.write("\n        <span class=\"default\">");
        Escaping.HTML
          .write(StandardEmitter.valueOf(I18n.t("message.configOverrideMsg", new Object[] { overrides.size() }))
          , jamonWriter);
        jamonWriter.write("</span>\n    ");
      }
      jamonWriter.write("\n</div>\n<ul class=\"unstyled override\" style=\"display: none\">\n    ");
    
      // At most ten overrides are listed. With 13 overrides, items 0 to 9 are shown and the check
      // below adds a trailing "...".
      for (int i = 0; i < overrides.size() && i < 10; i++) {
      
        jamonWriter.write("\n    ");
      
        DbConfig override = overrides.get(i);
        final DbRole role = override.getRole();
        ParamSpec<?> paramSpec = validationContext.getParamSpec();
      
        jamonWriter.write("<li>");
        Escaping.HTML
          .write(StandardEmitter.valueOf(Humanize.humanizeParamSpecValueWithRounding(paramSpec, override.getValue()))
          , jamonWriter);
        jamonWriter.write(" (");
        Escaping.HTML
          .write(StandardEmitter.valueOf(role.getRoleType())
          , jamonWriter);
        jamonWriter.write(" ");
        Escaping.HTML
          .write(StandardEmitter.valueOf(role.getHost().getDisplayName())
          , jamonWriter);
        jamonWriter.write(")</li>\n    ");
      
      }
      
      jamonWriter.write("\n    ");
      if (overrides.size() > 10) {
        jamonWriter.write("<li>...</li>");
      }
      jamonWriter.write("\n    <li><a class=\"default\" href=\"");
      // The edit link uses ConfigOverrideType.OVERRIDE because overrides exist, whereas the
      // empty-list link below passes NONE.
      Escaping.STRICT_HTML
        .write(StandardEmitter.valueOf(CmfPath.singleConfigCascade(
      service, group.getRoleType(), group.getName(), validationContext.getParamSpec(),
      wizardMode, returnUrl, ConfigOverrideType.OVERRIDE))
        , jamonWriter);
      jamonWriter.write("\"><i class=\"icon-edit\"></i> ");
      Escaping.HTML
        .write(StandardEmitter.valueOf(I18n.t("label.editOverrides"))
        , jamonWriter);
      jamonWriter.write("</a></li>\n</ul>\n");
    }
    else if (!wizardMode) {
      jamonWriter.write("\n<div class=\"override\">\n    <a class=\"default overrideLink\" href=\"");
      Escaping.HTML
        .write(StandardEmitter.valueOf(CmfPath.singleConfigCascade(
      service, group.getRoleType(), group.getName(), validationContext.getParamSpec(),
      wizardMode, returnUrl, ConfigOverrideType.NONE))
        , jamonWriter);
      jamonWriter.write("\">");
      Escaping.HTML
        .write(StandardEmitter.valueOf(I18n.t("label.overrideInstances"))
        , jamonWriter);
      jamonWriter.write("</a>\n</div>\n");
    
    }
    
    jamonWriter.write("\n");
  }
  
  /**
   * Prefixes the description with an enterprise-only badge when the spec is disabled.
   */
  protected void __jamon_innerUnit__renderDesc(Writer jamonWriter, ParamSpec<?> paramSpec)
    throws IOException
  {
    jamonWriter.write("<p class=\"description\">\n");
    if (paramSpec.isDisabled()) {
      jamonWriter.write("\n<small class=\"label label-info\">");
      Escaping.HTML
        .write(StandardEmitter.valueOf(I18n.t("label.license.enterpriseOnly"))
        , jamonWriter);
      jamonWriter.write("</small><br>\n");
    }
    jamonWriter.write("\n");
    Escaping.NONE
      .write(StandardEmitter.valueOf(paramSpec.getDescription())
      , jamonWriter);
    jamonWriter.write("\n</p>\n");
  }
  
  /**
   * Renders the parameter's widget, then one paragraph per validation message, then the override
   * summary where the context allows it.
   */
  protected void __jamon_innerUnit__renderValue(Writer jamonWriter, ValidationCollection validationCollection, Validation validation, ConfigContext configContext, boolean isAdmin)
    throws IOException
  {
    ValidationContext validationContext = validation.getContext();
    ParamSpec<?> paramSpec = validationContext.getParamSpec();
  
    // True when the config held by the validation context belongs to this context. The widget
    // receives this flag separately from the inherited value info.
    boolean isOverride = validationContext.innerConfigMatchesContext();
    // Only the admin flag decides readOnly. A disabled spec affects the cell's class and tooltip,
    // not this flag.
    boolean readOnly = !isAdmin;
  
    final DbService service = validationContext.getService();
    final DbRoleConfigGroup group = validationContext.getRoleConfigGroup();
  
    DbConfig dbc = validationContext.getConfig();
    // The value is null when the validation context holds no config.
    String value = dbc == null ? null : dbc.getValue();
  
    // The inherited value comes from the role's config group or the all-hosts container, else the
    // default.
    InheritedValueInfo info = ConfigTableUtil.getSafeInheritedValue(validationContext, configContext);
    configWidgetManager.getWidget(paramSpec).renderTo(jamonWriter, validationContext, paramSpec, info, value,
      validation.getState(), isOverride, configContext, readOnly);
  
    // Sub-validations without a message add only whitespace. For the rest, the state forms two
    // classes. If the state prints as WARNING, the classes become "filterWARNING cmfParamState
    // warning", with no space after "filter".
    for (Validation subValidation : validationCollection.getAllSingleParamValidations(paramSpec, validationContext)) {
    
      jamonWriter.write("\n  ");
    
      String message = subValidation.getMessage();
      Validation.ValidationState state = subValidation.getState();
    
      if (message != null) {
        jamonWriter.write("\n    <p class=\"filter");
        Escaping.STRICT_HTML
          .write(StandardEmitter.valueOf(state.toString())
          , jamonWriter);
        jamonWriter.write(" cmfParamState ");
        Escaping.STRICT_HTML
          .write(StandardEmitter.valueOf(state.toString().toLowerCase())
          , jamonWriter);
        jamonWriter.write("\">");
        Escaping.HTML
          .write(StandardEmitter.valueOf(message)
          , jamonWriter);
        jamonWriter.write("</p>\n  ");
      }
    
      jamonWriter.write("\n");
    
    }
    
    jamonWriter.write("\n");
  
    // Override summaries apply only to role config group and all-hosts contexts. They use the
    // field values of wizardMode and currentUrl.
    if (configContext.getType() == ConfigContext.Type.ROLE_CONFIG_GROUP
      || configContext.getType() == ConfigContext.Type.ALL_HOSTS) {
    
      jamonWriter.write("\n    <div class=\"CMFValue\">\n        ");
      __jamon_innerUnit__renderOverride(jamonWriter, service, group, validationContext, wizardMode, currentUrl);
      jamonWriter.write("\n    </div>\n");
    }
    
    jamonWriter.write("\n");
  }
  
  /**
   * Writes the display name. When the spec asks for property names for the service's version, it
   * adds them below.
   */
  protected void __jamon_innerUnit__renderName(Writer jamonWriter, Validation validation, ConfigContext configContext)
    throws IOException
  {
    ValidationContext validationContext = validation.getContext();
    ParamSpec<?> paramSpec = validationContext.getParamSpec();
    DbService service = validationContext.getService();
  
    jamonWriter.write("<span class=\"cmfParamName\">");
    Escaping.HTML
      .write(StandardEmitter.valueOf(paramSpec.getDisplayName())
      , jamonWriter);
    jamonWriter.write("</span>\n    ");
  
    if (paramSpec.displayPropertyName(service.getServiceVersion())) {
      jamonWriter.write("\n        <br />\n        <span class=\"configLegacyName\">\n            ");
      // ImmutableSet.copyOf drops names repeated across version ranges but keeps first-seen order.
      // Ranges mapping to "a", "a", "b" produce "a, b".
      Escaping.HTML
        .write(StandardEmitter.valueOf(StringUtils.join(ImmutableSet.copyOf(paramSpec.getPropertyNameMap().asMapOfRanges().values()), ", "))
        , jamonWriter);
      jamonWriter.write("\n        </span>\n    ");
    }
    
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__renderDisplayGroup(Writer jamonWriter, ValidationContext validationContext, ConfigContext configContext)
    throws IOException
  {
    // Filter link, followed by hidden group metadata
    String key;
    String label;
    String parent;
    ParamSpec<?> paramSpec = validationContext.getParamSpec();
    DbService service = validationContext.getService();
    String resource = configContext.getResourceString();
    String displayParent = null;
  
    // If the spec has its own display group, that key and its translation are used. The service
    // config group becomes the parent and prefixes the link as "context / label". Otherwise the
    // service config group is the key and label, and the parent is empty.
    if (paramSpec.getDisplayGroupKey() != null) {
      key = paramSpec.getDisplayGroupKey();
      label = I18n.t(key);
      parent = ConfigTableUtil.getServiceConfigGroupKey(configContext);
      displayParent = ConfigTableUtil.getConfigContextDisplayString(configContext);
    } else {
      key = ConfigTableUtil.getServiceConfigGroupKey(configContext);
      label = ConfigTableUtil.getConfigContextDisplayString(configContext);
      parent = "";
    }
  
    jamonWriter.write("<a class=\"filterLink\" href=\"#\">\n");
  
    if (displayParent != null) {
      jamonWriter.write("\n");
      Escaping.HTML
        .write(StandardEmitter.valueOf(displayParent)
        , jamonWriter);
      jamonWriter.write(" / \n");
    }
  
    jamonWriter.write("\n");
    Escaping.HTML
      .write(StandardEmitter.valueOf(label)
      , jamonWriter);
    jamonWriter.write("\n</a>\n\n<span class=\"configGroup hidden\">\n    <span class=\"configGroupParent\">");
    // The parent and the key are lowercased in the hidden spans, while the label keeps its case.
    Escaping.HTML
      .write(StandardEmitter.valueOf(parent.toLowerCase())
      , jamonWriter);
    jamonWriter.write("</span>\n    <span class=\"configGroupKey\">");
    Escaping.HTML
      .write(StandardEmitter.valueOf(key.toLowerCase())
      , jamonWriter);
    jamonWriter.write("</span>\n    <span class=\"configGroupLabel\">");
    Escaping.HTML
      .write(StandardEmitter.valueOf(label)
      , jamonWriter);
    jamonWriter.write("</span>\n</span>\n");
  }
  
  /**
   * All fields are set once in the constructor and never change afterwards.
   */
  final private Map<ConfigContext, ValidationCollection> contextToVC;
  final private ConfigWidgetManager configWidgetManager;
  final private ParamSpec.ParamContext filterParamContext;
  final private boolean wizardMode;
  final private String currentUrl;
}
