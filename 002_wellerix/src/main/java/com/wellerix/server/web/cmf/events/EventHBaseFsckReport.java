/*
 * Renders an HBase fsck report page from two required strings, the service and the hbck results.
 * Callers pass both to render, renderNoFlush, makeRenderer or makeParentRenderer. Each path ends
 * in renderNoFlush, which stores them in the ImplData, asks the template manager for an
 * implementation built from that ImplData, writes it and then calls reset. The optional arguments
 * loggedIn and selectedAppTab come from the inherited ImplData.
 */
package com.wellerix.server.web.cmf.events;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(
  signature="309DBBF6813C41F60861397C4DA63086",
  inheritanceDepth=4,
  requiredArguments={
      @org.jamon.annotations.Argument(name = "service", type = "String"), 
      @org.jamon.annotations.Argument(name = "hbckResults", type = "String")
  },
  optionalArguments={
      @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
      @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")
  },
  methods={
      @org.jamon.annotations.Method(name = "title"),
      @org.jamon.annotations.Method(name = "bodyclass")
  }
)
public class EventHBaseFsckReport
  extends EventsBase
{
  
  
  public EventHBaseFsckReport(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected EventHBaseFsckReport(String p_path)
  {
    super(p_path);
  }
  
  public EventHBaseFsckReport()
  {
    super("/com/wellerix/server/web/cmf/events/EventHBaseFsckReport");
  }
  
  // Holds the two required arguments between renderNoFlush setting them and the implementation's
  // constructor reading them. No null check is made, so null values reach the implementation as
  // given.
  public static class ImplData
    extends EventsBase.ImplData
  {
    
    public void setService(String p_service)
    {
      m_service = p_service;
    }
    private String m_service;
    public String getService()
    {
      return m_service;
    }
    
    public void setHbckResults(String p_hbckResults)
    {
      m_hbckResults = p_hbckResults;
    }
    private String m_hbckResults;
    public String getHbckResults()
    {
      return m_hbckResults;
    }
    
  }
  
  public interface Intf
    extends EventsBase.Intf
  {
    
    public void renderNoFlush(final Writer jamonWriter) throws IOException;
    
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new EventHBaseFsckReport.ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Requires a public constructor with exactly (TemplateManager,
      // EventHBaseFsckReport.ImplData). Checked reflection failures, such as a missing constructor
      // or one that throws, are rethrown wrapped in RuntimeException, while runtime exceptions
      // propagate as they are.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, EventHBaseFsckReport.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e) 
    {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new EventHBaseFsckReportImpl(getTemplateManager(), getImplData());
  }
  
  // The returned renderer captures both arguments and renders them, with a flush, each time it is
  // used.
  public org.jamon.Renderer makeRenderer(final String service, final String hbckResults)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        EventHBaseFsckReport.this.render(jamonWriter, service, hbckResults);
      }
    };
  }

  
  public void render(final Writer jamonWriter, final String service, final String hbckResults) throws IOException
  {
    renderNoFlush(jamonWriter,service,hbckResults);
    jamonWriter.flush();
  }

  
  public void renderNoFlush(final Writer jamonWriter, final String service, final String hbckResults) throws IOException
  {
    // Arguments must be set before constructImpl because the implementation copies them into final
    // fields when it is built; setting them afterwards would not affect this render.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setHbckResults(hbckResults);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public ParentRenderer makeParentRenderer(final String service, final String hbckResults)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        EventHBaseFsckReport.this.renderNoFlush(jamonWriter, service, hbckResults);
      }
    };
  }
  
}
