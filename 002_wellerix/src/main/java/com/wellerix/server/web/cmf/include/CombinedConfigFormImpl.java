/*
 * Implements the combined form's body. Its constructor copies the render arguments out of the
 * shared ImplData into final fields, and child_render_1 fills the ConfigFormBase layout's child
 * slot with a CombinedConfigTable.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;

public class CombinedConfigFormImpl extends ConfigFormBaseImpl implements CombinedConfigForm.Intf
{


  /**
   * Applies the parent's optional-argument handling; it runs inside the super call so the holder
   * is complete before ConfigFormBaseImpl reads it.
   */
  protected static CombinedConfigForm.ImplData __jamon_setOptionalArguments(CombinedConfigForm.ImplData p_implData)
  {
    ConfigFormBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public CombinedConfigFormImpl(TemplateManager p_templateManager, CombinedConfigForm.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    action = p_implData.getAction();
    filterParamContext = p_implData.getFilterParamContext();
    allValidations = p_implData.getAllValidations();
    configWidgetManager = p_implData.getConfigWidgetManager();
    roleTypeValidationCollectionMap = p_implData.getRoleTypeValidationCollectionMap();
  }
  
  @Override
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    {
      // allValidations goes in as the table's service-wide collection. A fresh table proxy per
      // render keeps its argument state apart from other renders.
      CombinedConfigTable configTable = new CombinedConfigTable(getTemplateManager());
      configTable.renderNoFlush(jamonWriter, allValidations, roleTypeValidationCollectionMap, configWidgetManager, filterParamContext);
    }
    jamonWriter.write("\n");
  }
  
  private final String action;
  private final ParamSpec.ParamContext filterParamContext;
  private final ValidationCollection allValidations;
  private final ConfigWidgetManager configWidgetManager;
  private final Map<String, ValidationCollection> roleTypeValidationCollectionMap;
}
