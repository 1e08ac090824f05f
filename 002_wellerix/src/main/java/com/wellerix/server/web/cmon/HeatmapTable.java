/*
 * Renders a heatmap table through Jamon from a model, row and column labels and a maximum cell
 * value. Each render call stores the four arguments in this proxy's ImplData, asks the template
 * manager to build the implementation over that data, writes to the given writer and then resets
 * the proxy. makeRenderer captures the same arguments so rendering can be deferred.
 */
package com.wellerix.server.web.cmon;

import java.util.List;

@org.jamon.annotations.Template(
  signature="5BA8C0D689D0A728E125B2382FCC6EF7",
  requiredArguments={
    @org.jamon.annotations.Argument(name = "heatmapModel", type = "HeatmapModel"),
    @org.jamon.annotations.Argument(name = "rowLabels", type = "List<String>"),
    @org.jamon.annotations.Argument(name = "columnLabels", type = "List<String>"),
    @org.jamon.annotations.Argument(name = "maximum", type = "int")})
public class HeatmapTable
  extends org.jamon.AbstractTemplateProxy
{
  // Holds the template's four required arguments; the implementation reads them from here, so they
  // must be set before it is constructed.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setHeatmapModel(HeatmapModel p_heatmapModel)
    {
      m_heatmapModel = p_heatmapModel;
    }
    private HeatmapModel m_heatmapModel;
    public HeatmapModel getHeatmapModel()
    {
      return m_heatmapModel;
    }

    public void setRowLabels(List<String> p_rowLabels)
    {
      m_rowLabels = p_rowLabels;
    }
    private List<String> m_rowLabels;
    public List<String> getRowLabels()
    {
      return m_rowLabels;
    }

    public void setColumnLabels(List<String> p_columnLabels)
    {
      m_columnLabels = p_columnLabels;
    }
    private List<String> m_columnLabels;
    public List<String> getColumnLabels()
    {
      return m_columnLabels;
    }

    public void setMaximum(int p_maximum)
    {
      m_maximum = p_maximum;
    }
    private int m_maximum;
    public int getMaximum()
    {
      return m_maximum;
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

  // Builds an implementation of the given class through its (TemplateManager, ImplData)
  // constructor, rethrowing runtime exceptions and wrapping checked reflection failures in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object[] { getTemplateManager(), getImplData() } );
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
    // The default implementation receives the same ImplData that renderNoFlush fills.
    return new HeatmapTableImpl(getTemplateManager(), getImplData());
  }

  // Nothing renders until renderTo is called, which then runs render and flushes the writer.
  public org.jamon.Renderer makeRenderer(final HeatmapModel heatmapModel, final List<String> rowLabels, final List<String> columnLabels, final int maximum)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HeatmapTable.this.render(jamonWriter, heatmapModel, rowLabels, columnLabels, maximum);
      }
    };
  }

  public HeatmapTable()
  {
    // The path names this template for the template manager.
    super("/com/wellerix/server/web/cmon/HeatmapTable");
  }

  protected HeatmapTable(String p_path)
  {
    super(p_path);
  }

  public HeatmapTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Same as renderNoFlush but flushes the writer afterwards.
  public void render(java.io.Writer jamonWriter, HeatmapModel heatmapModel, List<String> rowLabels, List<String> columnLabels, int maximum)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, heatmapModel, rowLabels, columnLabels, maximum);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, HeatmapModel heatmapModel, List<String> rowLabels, List<String> columnLabels, int maximum)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setHeatmapModel(heatmapModel);
    implData.setRowLabels(rowLabels);
    implData.setColumnLabels(columnLabels);
    implData.setMaximum(maximum);
    // The arguments are stored first because the manager builds the implementation over this
    // proxy's ImplData.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs after output is written, closing each render call.
    reset();
  }

}
