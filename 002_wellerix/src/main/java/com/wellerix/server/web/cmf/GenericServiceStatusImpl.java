/*
 * Supplies the implementation for GenericServiceStatus and relies on ServiceStatusImpl for
 * optional-argument defaults and for the page output.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

public class GenericServiceStatusImpl
  extends ServiceStatusImpl
  implements GenericServiceStatus.Intf
{


  /**
   * Adds no defaults of its own; only the parent's are applied.
   */
  protected static GenericServiceStatus.ImplData __jamon_setOptionalArguments(GenericServiceStatus.ImplData p_implData)
  {
    ServiceStatusImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public GenericServiceStatusImpl(org.jamon.TemplateManager p_templateManager, GenericServiceStatus.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service  = p_implData.getService();
    serviceHandler  = p_implData.getServiceHandler();
    key  = p_implData.getKey();
  }

  private final DbService service;
  private final ServiceHandler serviceHandler;
  private final String key;

  /**
   * Writes nothing, so this level adds no content of its own to the page.
   */
  @Override
  protected void child_render_5(final java.io.Writer jamonWriter)
  {
  }

}
