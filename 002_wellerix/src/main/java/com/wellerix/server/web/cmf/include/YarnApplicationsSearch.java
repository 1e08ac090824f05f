/*
 * Proxy for an application search template that takes a service, the list of attributes it can
 * filter on and the names of the attributes the user picked. render and renderNoFlush put these
 * three references into the shared ImplData, have the template manager build
 * YarnApplicationsSearchImpl from it, write the output and reset the proxy. Every call must
 * therefore pass all three again.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

@org.jamon.annotations.Template(signature="B5183D64A9AF24C1914A1346FC86C908", requiredArguments={@org.jamon.annotations.Argument(name="service", type="DbService"), @org.jamon.annotations.Argument(name="availableAttributes", type="List<AvroFilterMetadata>"), @org.jamon.annotations.Argument(name="userSelectedAttributes", type="List<String>")})
public class YarnApplicationsSearch
  extends org.jamon.AbstractTemplateProxy
{
  public YarnApplicationsSearch(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected YarnApplicationsSearch(String p_path)
  {
    super(p_path);
  }
  
  public YarnApplicationsSearch()
  {
    super("/com/wellerix/server/web/cmf/include/YarnApplicationsSearch");
  }
  
  // Holds the three required arguments for one render; each setter just stores the reference it
  // gets, with no copy and no null check.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setService(DbService p_service)
    {
      m_service = p_service;
    }
    
    public DbService getService()
    {
      return m_service;
    }
    
    private DbService m_service;
    public void setAvailableAttributes(List<AvroFilterMetadata> p_availableAttributes) {
      m_availableAttributes = p_availableAttributes;
    }
    
    public List<AvroFilterMetadata> getAvailableAttributes() {
      return m_availableAttributes;
    }
    
    private List<AvroFilterMetadata> m_availableAttributes;
    public void setUserSelectedAttributes(List<String> p_userSelectedAttributes) {
      m_userSelectedAttributes = p_userSelectedAttributes;
    }
    
    public List<String> getUserSelectedAttributes() {
      return m_userSelectedAttributes;
    }
    
    private List<String> m_userSelectedAttributes;
  }
  
  public static interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      // Finds the public constructor taking (TemplateManager, ImplData) on the given class and
      // calls it with this proxy's manager and holder.
      return (org.jamon.AbstractTemplateImpl)p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions propagate unchanged; checked ones from the reflective call, such as
      // NoSuchMethodException or InvocationTargetException, are wrapped below.
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new YarnApplicationsSearchImpl(getTemplateManager(), getImplData());
  }
  
  // The arguments are captured now but used only when renderTo runs, which goes through render and
  // flushes the writer.
  public org.jamon.Renderer makeRenderer(final DbService service, final List<AvroFilterMetadata> availableAttributes, final List<String> userSelectedAttributes)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException {
        YarnApplicationsSearch.this.render(jamonWriter, service, availableAttributes, userSelectedAttributes);
      }
    };
  }
  
  public void render(Writer jamonWriter, DbService p_service, List<AvroFilterMetadata> p_availableAttributes, List<String> p_userSelectedAttributes) throws IOException
  {
    renderNoFlush(jamonWriter, p_service, p_availableAttributes, p_userSelectedAttributes);
    // Flushes after the full output is written; callers embedding this in a larger page can use
    // renderNoFlush instead.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, DbService p_service, List<AvroFilterMetadata> p_availableAttributes, List<String> p_userSelectedAttributes) throws IOException
  {
    ImplData implData = getImplData();
    implData.setService(p_service);
    implData.setAvailableAttributes(p_availableAttributes);
    implData.setUserSelectedAttributes(p_userSelectedAttributes);
    // The holder must be filled before this call, since the implementation is constructed from it
    // here.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Replaces the holder after output, so the proxy does not keep the service and list references
    // beyond this call.
    reset();
  }
}
