/*
 * Collects the arguments of the stacked-area plot and renders it through StackedAreaImpl. Optional
 * arguments (unit, height, largePlotDialogId, width) are set first through the chained setters.
 * Then render, renderNoFlush or a renderer from makeRenderer supplies the three required ones. All
 * of them go into one ImplData, which the template manager hands to the implementation it
 * constructs. That ImplData is the state shared by proxy and implementation, so options must be
 * set before the render call that uses them.
 */
package com.wellerix.server.web.common.charts.include;


/**
 * Proxy of the stacked-area plot (StackedAreaImpl): a title, the series by name and the id of the plot's element.
 */
@org.jamon.annotations.Template(
  signature = "1CB1701E22F128C932936F623275C1D2",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "title", type = "String"), @org.jamon.annotations.Argument(name = "allSeries", type = "Map<String,List<TimeSeriesPoint>>"), @org.jamon.annotations.Argument(name = "id", type = "String")},
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "unit", type = "String"), @org.jamon.annotations.Argument(name = "height", type = "int"), @org.jamon.annotations.Argument(name = "largePlotDialogId", type = "String"), @org.jamon.annotations.Argument(name = "width", type = "int")})
public class StackedArea
  extends org.jamon.AbstractTemplateProxy
{

  // The given manager constructs the implementation; the no-argument constructor passes only the
  // template path instead.
  public StackedArea(org.jamon.TemplateManager p_manager)
  {
     super(p_manager);
  }

  protected StackedArea(String p_path)
  {
    super(p_path);
  }

  // The template path matches this class's package and simple name.
  public StackedArea()
  {
     super("/com/wellerix/server/web/common/charts/include/StackedArea");
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException;
  }

  // The arguments the implementation reads. Each optional setter also raises an __IsNotDefault
  // flag. That flag lets the implementation tell a value that was given from the field's Java
  // default (null or 0).
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setTitle(String title)
    {
      m_title = title;
    }
    public String getTitle()
    {
      return m_title;
    }
    private String m_title;
    public void setAllSeries(java.util.Map<String,java.util.List<TimeSeriesPoint>> allSeries)
    {
      m_allSeries = allSeries;
    }
    public java.util.Map<String,java.util.List<TimeSeriesPoint>> getAllSeries()
    {
      return m_allSeries;
    }
    private java.util.Map<String,java.util.List<TimeSeriesPoint>> m_allSeries;
    public void setId(String id)
    {
      m_id = id;
    }
    public String getId()
    {
      return m_id;
    }
    private String m_id;
    public void setUnit(String unit)
    {
      m_unit = unit;
      m_unit__IsNotDefault = true;
    }
    public String getUnit()
    {
      return m_unit;
    }
    private String m_unit;
    public boolean getUnit__IsNotDefault()
    {
      return m_unit__IsNotDefault;
    }
    private boolean m_unit__IsNotDefault;
    /**
     * For example, setHeight(0) leaves m_height at 0 but sets m_height__IsNotDefault to true, so
     * the height counts as given.
     */
    public void setHeight(int height)
    {
      m_height = height;
      m_height__IsNotDefault = true;
    }
    public int getHeight()
    {
      return m_height;
    }
    private int m_height;
    public boolean getHeight__IsNotDefault()
    {
      return m_height__IsNotDefault;
    }
    private boolean m_height__IsNotDefault;
    public void setLargePlotDialogId(String largePlotDialogId)
    {
      m_largePlotDialogId = largePlotDialogId;
      m_largePlotDialogId__IsNotDefault = true;
    }
    public String getLargePlotDialogId()
    {
      return m_largePlotDialogId;
    }
    private String m_largePlotDialogId;
    public boolean getLargePlotDialogId__IsNotDefault()
    {
      return m_largePlotDialogId__IsNotDefault;
    }
    private boolean m_largePlotDialogId__IsNotDefault;
    public void setWidth(int width)
    {
      m_width = width;
      m_width__IsNotDefault = true;
    }
    public int getWidth()
    {
      return m_width;
    }
    private int m_width;
    public boolean getWidth__IsNotDefault()
    {
      return m_width__IsNotDefault;
    }
    private boolean m_width__IsNotDefault;
  }

  // Returning this subclass is what keeps the cast in getImplData below valid.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // The optional setters return the proxy for chaining, e.g. new
  // StackedArea().setUnit("ms").setHeight(200).render(w, title, series, id) applies both options
  // to that render.
  public final StackedArea setUnit(String p_unit)
  {
    (getImplData()).setUnit(p_unit);
    return this;
  }

  public final StackedArea setHeight(int p_height)
  {
    (getImplData()).setHeight(p_height);
    return this;
  }

  public final StackedArea setLargePlotDialogId(String p_largePlotDialogId)
  {
    (getImplData()).setLargePlotDialogId(p_largePlotDialogId);
    return this;
  }

  public final StackedArea setWidth(int p_width)
  {
    (getImplData()).setWidth(p_width);
    return this;
  }

  // getConstructor finds only a public constructor taking exactly (TemplateManager, ImplData). A
  // RuntimeException from the lookup or the constructor is rethrown as is; anything checked
  // becomes the cause of a new RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class){
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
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

  // The same construction without reflection, naming StackedAreaImpl directly.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl(){
    return new StackedAreaImpl(getTemplateManager(), getImplData());
  }

  // Nothing is rendered here; the captured arguments are passed to render each time renderTo is
  // called.
  public org.jamon.Renderer makeRenderer(final String title, final java.util.Map<String,java.util.List<TimeSeriesPoint>> allSeries, final String id)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, title, allSeries, id);
      }
    };
  }

  // Adds a flush after renderNoFlush; renderNoFlush leaves flushing to the caller, so it can write
  // into output that continues afterwards.
  public void render(final java.io.Writer jamonWriter, final String title, final java.util.Map<String,java.util.List<TimeSeriesPoint>> allSeries, final String id)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, title, allSeries, id);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final String title, final java.util.Map<String,java.util.List<TimeSeriesPoint>> allSeries, final String id)
    throws java.io.IOException
  {
    // The required arguments are stored before constructImpl because the implementation is
    // constructed with this ImplData; reset() runs only after the output is written.
    ImplData implData = getImplData();
    implData.setTitle(title);
    implData.setAllSeries(allSeries);
    implData.setId(id);
    // The constructed implementation must implement StackedArea.Intf for this cast to succeed.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
