/*
 * Writes the HTML table rows for the configuration parameters of one or more config contexts. The
 * constructor first applies defaults for optional arguments and then copies every argument from
 * ImplData into final fields, so a single instance renders one fixed set of inputs. child_render_1
 * walks each context's parameter validations and keeps only those whose ParamSpec context is
 * filterParamContext. For each kept parameter it writes four cells: a hidden display-group cell
 * built by renderHiddenDisplayGroup, the name, the value from renderValue, and the description.
 * renderValue delegates the editor to the widget manager and adds validation messages. For
 * all-hosts contexts, renderValue also calls renderOverride to summarise per-host overrides.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbConfigContainerScope;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.Enums;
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
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ConfigContainerConfigTableImpl
  extends ConfigTableBaseImpl
  implements ConfigContainerConfigTable.Intf
{
  private final Map<ConfigContext,ValidationCollection> contextToVC;
  private final ConfigWidgetManager configWidgetManager;
  private final ParamSpec.ParamContext filterParamContext;
  private final boolean showRestartIcon;
  
  /**
   * Runs as the argument to super, so defaults are in place before the fields are read.
   * showRestartIcon becomes false unless a caller set it explicitly; the base defaults are applied
   * afterwards.
   */
  static protected ConfigContainerConfigTable.ImplData __jamon_setOptionalArguments(ConfigContainerConfigTable.ImplData p_implData)
  {
    if (! p_implData.getShowRestartIcon__IsNotDefault())
    {
      p_implData.setShowRestartIcon(false);
    }
    ConfigTableBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ConfigContainerConfigTableImpl(org.jamon.TemplateManager p_templateManager, ConfigContainerConfigTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    contextToVC = p_implData.getContextToVC();
    configWidgetManager = p_implData.getConfigWidgetManager();
    filterParamContext = p_implData.getFilterParamContext();
    showRestartIcon = p_implData.getShowRestartIcon();
  }
  
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    // Read once per render and reused for the editable class and for the read-only flag passed to
    // each widget.
    boolean isAdmin = CurrentUser.isAdmin();
    // Rows come out in the map's iteration order. An empty map produces only the surrounding
    // whitespace.
    for (Map.Entry<ConfigContext,ValidationCollection> e : contextToVC.entrySet())
    {
      jamonWriter.write("\n    ");
      
      ValidationCollection vc = e.getValue();
      ConfigContext configContext = e.getKey();
      
      Collection<Validation> validations = vc.getParamValidations();
      for (Validation validation : validations)
      {
        jamonWriter.write("\n        ");
        
        ValidationContext validationContext = validation.getContext();
        ParamSpec<?> paramSpec = validationContext.getParamSpec();
        // Reference comparison of contexts. Parameters from other contexts get no row at all,
        // although the whitespace before the test has already been written.
        if (paramSpec.getContext() != filterParamContext) {
          continue;
        }
        jamonWriter.write("<tr class=\"configRow\">\n            <td class=\"wrap hidden category\">\n                ");
        
        // The hidden cell holds group key and label markup that is not shown as a visible column.
        __jamon_innerUnit__renderHiddenDisplayGroup(jamonWriter, validationContext);
        jamonWriter.write("\n            </td>\n            <td class=\"wrap name\">\n                <span class=\"cmfParamName\">");
        
        Escaping.NONE.write(StandardEmitter.valueOf(paramSpec.getDisplayName()), jamonWriter);
        jamonWriter.write("</span>\n                <br />\n                ");
        // Both conditions are required. A parameter whose changes increase the config generation
        // shows no icon unless the caller set showRestartIcon.
        if ((showRestartIcon) && (paramSpec.isChangesIncreaseConfigGeneration())) {
          jamonWriter.write("\n                    <i class=\"icon-retweet\"></i>\n                ");
        }
      
        
        jamonWriter.write("\n            </td>\n            <td class=\"wrap value ");
        // The cell is marked editable only for admins and only for parameters that are not
        // disabled. A disabled parameter stays non-editable even for an admin.
        if ((isAdmin) && (!paramSpec.isDisabled())) {
          jamonWriter.write("editable");
        }
        jamonWriter.write("\">\n                ");
        
        __jamon_innerUnit__renderValue(jamonWriter, vc, validation, configContext, isAdmin);
        jamonWriter.write("\n            </td>\n            <td class=\"wrap\">\n                <p class=\"description\">");
        
        Escaping.NONE.write(StandardEmitter.valueOf(paramSpec.getDescription()), jamonWriter);
        jamonWriter.write("</p>\n            </td>\n        </tr>\n    ");
      }
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n\n");
  }
  
  /**
   * Lists host-level overrides of one parameter under an all-hosts context. It gathers a config
   * for every host scope that has overrides and looks each one up by the parameter's template
   * name.
   */
  protected void __jamon_innerUnit__renderOverride(Writer jamonWriter, DbConfigContainerConfigProvider allHostsProvider, ValidationContext validationContext)
    throws IOException
  {
    ParamSpec<?> paramSpec = validationContext.getParamSpec();
    
    Set<DbConfigContainerScope> scopes = allHostsProvider.getConfigContainerScopesWithOverrides(Enums.ConfigScope.HOST);
    
    List<DbConfig> overrides = Lists.newArrayList();
    for (DbConfigContainerScope scope : scopes) {
      // addIgnoreNull drops scopes that have no config for this template. The count shown below
      // therefore covers only overrides that were actually found.
      CollectionUtils.addIgnoreNull(overrides, allHostsProvider.getConfigContainerConfig(scope, validationContext.getParamSpec().getTemplateName()));
    }
    String returnUrl = CmfPath.getPathForHardwareHosts(CmfPath.Type.STATUS);
    // With no overrides, only a newline is written and no toggler appears.
    if (!overrides.isEmpty())
    {
      jamonWriter.write("\n<div class=\"Toggler override\" data-element-direction=\"next\" data-element-selector=\"ul\">\n    <i class=\"icon-chevron-right\"></i>\n    <span class=\"default\">");
      
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.hostConfigOverrideMsg", new Object[] { Integer.valueOf(overrides.size()) })), jamonWriter);
      jamonWriter.write("</span>\n</div>\n<ul class=\"unstyled override\" style=\"display: none\">\n    ");
      // Shows at most the first ten overrides. For example, 13 overrides give ten items, then an
      // ellipsis item, then the edit link, while the header still reports 13.
      for (int i = 0; (i < overrides.size()) && (i < 10); i++)
      {
        jamonWriter.write("\n    ");
        DbConfig override = overrides.get(i);
        DbHost host = override.getHost();
        
        jamonWriter.write("<li>");
        
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeParamSpecValueWithRounding(paramSpec, override.getValueCoercingNull())), jamonWriter);
        jamonWriter.write(" (");
        
        Escaping.HTML.write(StandardEmitter.valueOf(host.getDisplayName()), jamonWriter);
        jamonWriter.write(")</li>\n    ");
      }
      jamonWriter.write("\n    ");
      if (overrides.size() > 10) {
        jamonWriter.write("<li>...</li>");
      }
      jamonWriter.write("\n    <li><a class=\"default\" href=\"");
      
      // The edit link carries the hardware-hosts status path built above as its return URL.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.singleAllHostsConfigCascade(validationContext.getParamSpec(), false, returnUrl, ConfigOverrideType.OVERRIDE)), jamonWriter);
      jamonWriter.write("\"><i class=\"icon-edit\"></i> ");
      
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.editOverrides")), jamonWriter);
      jamonWriter.write("</a></li>\n</ul>\n");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Fills the value cell. It passes the stored value, or null when there is no DbConfig, plus
   * inherited-value info to the widget registered for this ParamSpec, and shows it read-only for
   * non-admins.
   */
  protected void __jamon_innerUnit__renderValue(Writer jamonWriter, ValidationCollection validationCollection, Validation validation, ConfigContext configContext, boolean isAdmin)
    throws IOException
  {
    ValidationContext validationContext = validation.getContext();
    ParamSpec<?> paramSpec = validationContext.getParamSpec();
    
    boolean readOnly = !isAdmin;
    
    DbConfig dbc = validationContext.getConfig();
    String value = dbc == null ? null : dbc.getValueCoercingNull();
    InheritedValueInfo info = ConfigTableUtil.getSafeInheritedValue(validationContext, configContext);
    
    configWidgetManager.getWidget(paramSpec).renderTo(jamonWriter, validationContext, paramSpec, info, value, validation.getState(), validationContext.innerConfigMatchesContext(), configContext, readOnly);
    
    // Only sub-validations with a non-null message produce a paragraph. For a state that prints as
    // X, the classes become "filterX cmfParamState x".
    for (Validation subValidation : validationCollection.getAllSingleParamValidations(paramSpec, validationContext))
    {
      jamonWriter.write("\n  ");
      
      String message = subValidation.getMessage();
      Validation.ValidationState state = subValidation.getState();
      if (message != null)
      {
        jamonWriter.write("\n      <p class=\"filter");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(state.toString()), jamonWriter);
        jamonWriter.write(" cmfParamState ");
        
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(state.toString().toLowerCase()), jamonWriter);
        jamonWriter.write("\">");
        
        Escaping.HTML.write(StandardEmitter.valueOf(message), jamonWriter);
        jamonWriter.write("</p>\n  ");
      }
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
    // The override summary appears only for ALL_HOSTS contexts. The validation context's config
    // container serves as the override provider.
    if (configContext.getType() == ConfigContext.Type.ALL_HOSTS)
    {
      jamonWriter.write("\n    <div class=\"CMFValue\">\n        ");
      __jamon_innerUnit__renderOverride(jamonWriter, validationContext.getConfigContainer(), validationContext);
      jamonWriter.write("\n    </div>\n");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Chooses the group key and label from the parameter's display group key. When there is none it
   * falls back to the "config.unknown.other" key and the "label.other" text.
   */
  protected void __jamon_innerUnit__renderHiddenDisplayGroup(Writer jamonWriter, ValidationContext validationContext)
    throws IOException
  {
    ParamSpec<?> paramSpec = validationContext.getParamSpec();
    
    String key = "";
    String label = "";
    String parent = "";
    if (paramSpec.getDisplayGroupKey() != null)
    {
      key = paramSpec.getDisplayGroupKey();
      label = I18n.t(key);
    }
    else
    {
      key = "config.unknown.other";
      label = I18n.t("label.other");
    }
    // Parent stays empty here, so the configGroupParent span is always written empty.
    parent = "";
    jamonWriter.write("<span class=\"configGroup hidden\">\n    <span class=\"configGroupParent\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(parent.toLowerCase()), jamonWriter);
    jamonWriter.write("</span>\n    <span class=\"configGroupKey\">");
    
    // The key is lowercased before output, but the label keeps its translated case.
    Escaping.HTML.write(StandardEmitter.valueOf(key.toLowerCase()), jamonWriter);
    jamonWriter.write("</span>\n    <span class=\"configGroupLabel\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(label), jamonWriter);
    jamonWriter.write("</span>\n</span>\n\n<a class=\"filterLink\" href=\"#\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(label), jamonWriter);
    jamonWriter.write("</a>\n");
  }
}
