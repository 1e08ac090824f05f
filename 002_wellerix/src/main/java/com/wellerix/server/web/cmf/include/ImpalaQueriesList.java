/*
 * Proxy for the include that lists the queries of one DbService; ImpalaQueriesListPageImpl uses it
 * for its content region. The service is its only argument. renderNoFlush stores it in ImplData,
 * has the TemplateManager build ImpalaQueriesListImpl from that data, renders, and then calls
 * reset().
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;

@org.jamon.annotations.Template(
  signature = "25A55EAEF4997B0A374E936537C7C603",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "service", type = "DbService")
  }
)
public class ImpalaQueriesList extends org.jamon.AbstractTemplateProxy
{
  public ImpalaQueriesList(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ImpalaQueriesList(String p_path)
  {
    super(p_path);
  }
  
  
  public ImpalaQueriesList()
  {
    super("/com/wellerix/server/web/cmf/include/ImpalaQueriesList");
  }
  
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * Holds the service between renderNoFlush setting it and the impl reading it. It has no
     * default, so it stays null until set.
     */
    private DbService m_service;
    public void setService(DbService service)
    {
      m_service = service;
    }
    public DbService getService() { return m_service; }
  }
  
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  
  // The impl class needs a public (TemplateManager, ImplData) constructor. Runtime exceptions are
  // rethrown unchanged, and others are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ImpalaQueriesListImpl(getTemplateManager(), getImplData());
  }
  
  // Keeps the service until renderTo, which calls render and therefore flushes.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbService service) {
    return new org.jamon.AbstractRenderer() {

      public void renderTo(final java.io.Writer jamonWriter) throws java.io.IOException
      {
        ImpalaQueriesList.this.render(jamonWriter, service);
      }
    };
   }
  
  
  public void render(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbService service)
    throws java.io.IOException
  {
    
    renderNoFlush(jamonWriter, service);
    jamonWriter.flush();
  }
  
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbService service)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Set before constructImpl so the impl sees this call's service.
    implData.setService(service);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Drops this call's service from the proxy after rendering.
    reset();
  }

}
