/*
 * Fills the body slot of the ConfigTableBaseImpl layout by passing the three arguments held in
 * ConfigTable.ImplData on to ConfigTableRows.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

import java.util.Map;

public class ConfigTableImpl
   extends ConfigTableBaseImpl
  implements com.wellerix.server.web.cmf.include.ConfigTable.Intf
{
  protected static ConfigTable.ImplData __jamon_setOptionalArguments(ConfigTable.ImplData p_implData)
  {
    ConfigTableBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * Copies the arguments into final fields while the object is built, so ConfigTable has to set
   * them before asking the manager for this object.
   */
  public ConfigTableImpl(org.jamon.TemplateManager p_templateManager, ConfigTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
      contextToVC = p_implData.getContextToVC();
      configWidgetManager = p_implData.getConfigWidgetManager();
      filterParamContext = p_implData.getFilterParamContext();
  }

  private final Map<ConfigContext,ValidationCollection> contextToVC;
  private final ConfigWidgetManager configWidgetManager;
  private final ParamSpec.ParamContext filterParamContext;

  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Only the three required arguments are passed. wizardMode and currentUrl are never set here,
    // so their not-default flags in ConfigTableRows.ImplData stay false.
    ConfigTableRows configTableRows = new ConfigTableRows(getTemplateManager());
    configTableRows.renderNoFlush(jamonWriter, contextToVC, configWidgetManager, filterParamContext);
    jamonWriter.write("\n");
  }
}
