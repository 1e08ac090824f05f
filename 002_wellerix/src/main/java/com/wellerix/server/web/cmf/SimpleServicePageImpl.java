/*
 * Backs SimpleServicePage. Its constructor fills defaults for optional arguments left unset and
 * copies all argument values into final fields. child_render_4 then writes a SimpleKOComponent for
 * id with the same parameters and jsPath, followed by a newline.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class SimpleServicePageImpl
  extends ServiceBaseImpl
  implements SimpleServicePage.Intf
{
  
  /**
   * Fills a default only where the flag shows no setter call: parameters becomes an empty
   * immutable map and jsPath becomes null. An explicit setParameters(null) keeps its null. The
   * parent's defaults are applied last.
   */
  protected static SimpleServicePage.ImplData __jamon_setOptionalArguments(SimpleServicePage.ImplData p_implData)
  {
    if(! p_implData.getParameters__IsNotDefault())
    {
      p_implData.setParameters(ImmutableMap.<String,Object>of());
    }
    if(! p_implData.getJsPath__IsNotDefault())
    {
      p_implData.setJsPath(null);
    }
    ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  private final DbService service;
  private final CmfPath.Type selectedPathType;
  private final ServiceHandler serviceHandler;
  private final String id;
  private final Map<String,Object> parameters;
  private final String jsPath;
  public SimpleServicePageImpl(org.jamon.TemplateManager p_templateManager, SimpleServicePage.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so the field reads below already see them.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
    serviceHandler = p_implData.getServiceHandler();
    id = p_implData.getId();
    parameters = p_implData.getParameters();
    jsPath = p_implData.getJsPath();
  }
  @Override
  protected void child_render_4(final Writer jamonWriter)
    throws IOException
  {
    SimpleKOComponent __jamon__var_102 = new SimpleKOComponent(getTemplateManager());
    __jamon__var_102.setParameters(parameters);
    __jamon__var_102.setJsPath(jsPath);
    __jamon__var_102.renderNoFlush(jamonWriter, id);
    jamonWriter.write("\n");
  }
  
}
