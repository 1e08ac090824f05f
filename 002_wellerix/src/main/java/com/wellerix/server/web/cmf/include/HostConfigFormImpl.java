/*
 * Renders the host configuration form's body by handing the validation map, widget manager and
 * filter context to a nested ConfigContainerConfigTable, writing the table and then a newline.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class HostConfigFormImpl
  extends ConfigFormBaseImpl
  implements HostConfigForm.Intf
{
  protected static HostConfigForm.ImplData __jamon_setOptionalArguments(HostConfigForm.ImplData p_implData)
  {
    ConfigFormBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  /**
   * __jamon_setOptionalArguments runs inside the super call, so the base defaults are filled in
   * before the base constructor reads ImplData. Four values are then fixed into final fields for
   * this instance.
   */
  public HostConfigFormImpl(org.jamon.TemplateManager p_templateManager, HostConfigForm.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    configWidgetManager = p_implData.getConfigWidgetManager();
    contextToVC = p_implData.getContextToVC();
    action = p_implData.getAction();
    filterParamContext = p_implData.getFilterParamContext();
  }

  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    {
      // A new table template is created on each render, sharing this template's manager.
      ConfigContainerConfigTable configTable;
      configTable = new ConfigContainerConfigTable(getTemplateManager());
      configTable.renderNoFlush(jamonWriter, contextToVC, configWidgetManager, filterParamContext);
    }
    jamonWriter.write("\n");
  }

  private final ConfigWidgetManager configWidgetManager;
  private final Map<ConfigContext,ValidationCollection> contextToVC;
  private final String action;
  private final ParamSpec.ParamContext filterParamContext;
}
