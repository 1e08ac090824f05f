/*
 * Proxy for a placeholder table template that takes two required arguments, column headers and a
 * row count, and passes them to EmptyDataTableImpl. render and renderNoFlush store both values in
 * ImplData and have the template manager build the impl, which copies them in its constructor. The
 * impl writes the table and the proxy is reset; render also flushes the writer. makeRenderer
 * captures the two values so the table can be written later through the Renderer interface.
 */
package com.wellerix.server.web.common.include;

import java.util.List;

@org.jamon.annotations.Template(
    signature="ED20EF2180DB6C31C4CD610C046B10F9",
    requiredArguments={
       @org.jamon.annotations.Argument(name = "columnHeaders", type = "List<String>"),
       @org.jamon.annotations.Argument(name = "rowCount", type = "int")})
public class EmptyDataTable
  extends org.jamon.AbstractTemplateProxy
{
  public EmptyDataTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected EmptyDataTable(String p_path)
  {
    super(p_path);
  }
  
  public EmptyDataTable()
  {
    super("/com/wellerix/server/web/common/include/EmptyDataTable");
  }

  // Argument holder read by the impl's constructor; as a plain int field, rowCount is 0 until it
  // is set.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {

    private List<String> m_columnHeaders;
    public void setColumnHeaders(List<String> p_columnHeaders)
    {
      m_columnHeaders = p_columnHeaders;
    }
    
    public List<String> getColumnHeaders()
    {
      return m_columnHeaders;
    }
    private int m_rowCount;
    public void setRowCount(int p_rowCount)
    {
      m_rowCount = p_rowCount;
    }
    
    public int getRowCount()
    {
      return m_rowCount;
    }
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }


  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  // Builds an impl of the given class by reflection through its (TemplateManager, ImplData)
  // constructor; unchecked exceptions pass through as they are, and checked ones are wrapped in a
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        org.jamon.TemplateManager.class,
        ImplData.class).newInstance(
          getTemplateManager(),
          getImplData()
        );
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

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new EmptyDataTableImpl(getTemplateManager(), getImplData());
  }

  // Both arguments are captured when the Renderer is made, and the list by reference, so later
  // changes to its contents still show when renderTo runs.
  public org.jamon.Renderer makeRenderer(final List<String> columnHeaders, final int rowCount)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, columnHeaders, rowCount);
      }
    };
  }

  public void render(
    java.io.Writer jamonWriter,
    final List<String> p_columnHeaders,
    final int p_rowCount)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_columnHeaders, p_rowCount);
    jamonWriter.flush();
  }

  public void renderNoFlush(
    java.io.Writer jamonWriter,
    final List<String> p_columnHeaders,
    final int p_rowCount)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setColumnHeaders(p_columnHeaders);
    implData.setRowCount(p_rowCount);
    // This call must follow both setters, because the impl reads the values while it is
    // constructed.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(
      jamonWriter);
    reset();
  }

}
