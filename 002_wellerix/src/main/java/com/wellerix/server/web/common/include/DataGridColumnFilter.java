/*
 * Proxy side of a Jamon template that renders a column filter for a data table from three
 * arguments: an element id, the table id and a metric context. A render call first stores the
 * arguments on this proxy's ImplData. It then asks the template manager for an implementation
 * built from that same ImplData, lets it write the markup, and finally resets the proxy. render
 * flushes the writer after renderNoFlush, and makeRenderer captures the arguments so rendering can
 * happen later.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.cmon.CMONSchema;

@org.jamon.annotations.Template(signature="E4D5FD9B942F0157A56E792ED4640693", requiredArguments={
@org.jamon.annotations.Argument(name="id", type="String"),
@org.jamon.annotations.Argument(name="tableId", type="String"),
@org.jamon.annotations.Argument(name="contextEnum", type="MetricContextEnum") })

public class DataGridColumnFilter
  extends org.jamon.AbstractTemplateProxy
{
  
  public DataGridColumnFilter(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected DataGridColumnFilter(String p_path)
  {
    super(p_path);
  }
  
  // Uses the fixed template path; the protected path constructor lets a subclass point at another
  // path.
  public DataGridColumnFilter()
  {
    super("/com/wellerix/server/web/common/include/DataGridColumnFilter");
  }
  
  // Holds the arguments between the setters in renderNoFlush and the impl constructor that reads
  // them.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    private String m_id;
    
    public void setId(String id) { m_id = id; }
    
    public String getId() { return m_id; }
    
    private String m_tableId;
    
    public void setTableId(String tableId) { m_tableId = tableId; }
    
    public String getTableId() { return m_tableId; }
    
    private CMONSchema.MetricContextEnum m_contextEnum;
    
    public void setContextEnum(CMONSchema.MetricContextEnum contextEnum) { m_contextEnum = contextEnum; }
    
    public CMONSchema.MetricContextEnum getContextEnum() { return m_contextEnum; }
    
  }
  
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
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
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new DataGridColumnFilterImpl(getTemplateManager(), getImplData());
  }
  
  // Nothing is written until renderTo runs; it then calls render with the captured values, so the
  // writer is flushed.
  public org.jamon.Renderer makeRenderer(final String id, final String tableId, final CMONSchema.MetricContextEnum contextEnum)
  {
    return new org.jamon.AbstractRenderer()
    {
      
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        DataGridColumnFilter.this.render(jamonWriter, id, tableId, contextEnum);
      }
      
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final String id, final String tableId, final CMONSchema.MetricContextEnum contextEnum)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, id, tableId, contextEnum);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final String id, final String tableId, final CMONSchema.MetricContextEnum contextEnum)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setId(id);
    implData.setTableId(tableId);
    implData.setContextEnum(contextEnum);
    // The arguments must be set before this call because the impl copies them in its constructor.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
    return;
  }
  
}
