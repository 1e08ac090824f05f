/*
 * Writes the body of a service's history page: a div holding a history search limited to this
 * service's type and to SERVICE entities, with the caller's static filters passed on. The
 * constructor first fills defaults for unset optional arguments, then copies the handler, filters
 * and selected path type from the shared ImplData into final fields.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.filter.Filter;
import com.wellerix.server.web.cmf.include.HistorySearch;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class ServiceHistoryImpl
  extends ServiceBaseImpl
  implements ServiceHistory.Intf
{
  private final CmfPath.Type m_selectedPathType;
  private final ServiceHandler m_serviceHandler;
  private final List<Filter> m_staticFilters;
  
  protected static ServiceHistory.ImplData __jamon_setOptionalArguments(ServiceHistory.ImplData p_implData)
  {
    // Defaults the selected path type to HISTORY only when the caller left it unset, then applies
    // ServiceBaseImpl's defaults; this runs before super so the parent sees completed data.
    if (! p_implData.getSelectedPathType__IsNotDefault()) {
      p_implData.setSelectedPathType(CmfPath.Type.HISTORY);
    }
    ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ServiceHistoryImpl(org.jamon.TemplateManager p_templateManager, ServiceHistory.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    m_selectedPathType = p_implData.getSelectedPathType();
    m_serviceHandler = p_implData.getServiceHandler();
    m_staticFilters = p_implData.getStaticFilters();
  }
  
  
  /**
   * Called by the parent layout for this page's content; m_serviceHandler must be non-null since
   * its service type is read here.
   */
  @Override
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"service-history\">\n");
    
    HistorySearch historySearch = new HistorySearch(getTemplateManager());
    historySearch.setServiceType(m_serviceHandler.getServiceType());
    historySearch.setEntityType("SERVICE");
    historySearch.renderNoFlush(jamonWriter, m_staticFilters);
    jamonWriter.write("\n</div>\n");
  }
}
