/*
 * Renders one chart by collecting its arguments in a shared ImplData and then handing rendering to
 * an implementation built by the TemplateManager. Callers may first set xmlUrl and xmlElemId
 * through the chained setters, and then call render or renderNoFlush with id, width and height.
 * renderNoFlush stores the required values, has the manager construct the implementation
 * (AnyChartImpl by default), writes through it and then calls the inherited reset. Optional
 * setters must come before rendering, because the implementation copies every value out of
 * ImplData when it is constructed.
 */
package com.wellerix.server.web.common.charts;

import org.jamon.AbstractRenderer;
import org.jamon.Renderer;

@org.jamon.annotations.Template(
  signature="623F387253B582E3B60B28EF21BD397D",
  requiredArguments={
    @org.jamon.annotations.Argument(name="id", type="String"),
    @org.jamon.annotations.Argument(name="width", type="String"),
    @org.jamon.annotations.Argument(name="height", type="String") },
  optionalArguments={
    @org.jamon.annotations.Argument(name="xmlUrl", type="String"),
    @org.jamon.annotations.Argument(name="xmlElemId", type="String") })
public class AnyChart
  extends org.jamon.AbstractTemplateProxy
{
  // Holds the template arguments; each optional argument has an __IsNotDefault flag that only its
  // setter turns on, so the implementation can tell "never set" from "set", even when the value
  // set is null.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setId(String p_id)
    {
      m_id = p_id;
    }
    private String m_id;
    public String getId()
    {
      return m_id;
    }

    public void setWidth(String p_width)
    {
      m_width = p_width;
    }
    private String m_width;
    public String getWidth()
    {
      return m_width;
    }

    public void setHeight(String p_height)
    {
      m_height = p_height;
    }
    private String m_height;
    public String getHeight()
    {
      return m_height;
    }

    public void setXmlUrl(String p_xmlUrl)
    {
      m_xmlUrl = p_xmlUrl;
      // The flag becomes true even for a null value; AnyChartImpl then keeps that null instead of
      // applying its default.
      m_xmlUrl__IsNotDefault = true;
    }
    private String m_xmlUrl;
    public String getXmlUrl()
    {
      return m_xmlUrl;
    }
    private boolean m_xmlUrl__IsNotDefault;
    public boolean getXmlUrl__IsNotDefault()
    {
      return m_xmlUrl__IsNotDefault;
    }

    public void setXmlElemId(String p_xmlElemId)
    {
      m_xmlElemId = p_xmlElemId;
      m_xmlElemId__IsNotDefault = true;
    }
    private String m_xmlElemId;
    public String getXmlElemId()
    {
      return m_xmlElemId;
    }
    private boolean m_xmlElemId__IsNotDefault;
    public boolean getXmlElemId__IsNotDefault()
    {
      return m_xmlElemId__IsNotDefault;
    }

  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  public AnyChart(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass point the proxy at a different template path.
  protected AnyChart(String p_path)
  {
    super(p_path);
  }

  public AnyChart()
  {
    // The fixed path is what the manager uses to find this template.
    super("/com/wellerix/server/web/common/charts/AnyChart");
  }

  // The superclass calls this to create the argument holder, which is why the cast in getImplData
  // holds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.common.charts.AnyChart.ImplData();
  }

  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Returns this so calls chain, for example new AnyChart().setXmlUrl(u).render(w, "c1", "400px",
  // "300px").
  public final AnyChart setXmlUrl(String p_xmlUrl)
  {
    getImplData().setXmlUrl(p_xmlUrl);
    return this;
  }

  public final AnyChart setXmlElemId(String p_xmlElemId)
  {
    getImplData().setXmlElemId(p_xmlElemId);
    return this;
  }

  // Looks up the (TemplateManager, ImplData) constructor reflectively; runtime exceptions pass
  // through unchanged, while checked reflection failures are wrapped in a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, com.wellerix.server.web.common.charts.AnyChart.ImplData.class}).newInstance(new Object[] { getTemplateManager(), getImplData()});
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.common.charts.AnyChartImpl(getTemplateManager(), getImplData());
  }

  // id, width and height are captured now, but optional values are read from ImplData only when
  // renderTo runs.
  public Renderer makeRenderer(String id, String width, String height)
  {
    return new AbstractRenderer() 
    {

      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        com.wellerix.server.web.common.charts.AnyChart.this.render(jamonWriter, id, width, height);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, String id, String width, String height)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, id, width, height);
    // render is renderNoFlush followed by a flush of the writer.
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, String id, String width, String height)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Required arguments are supplied on every call rather than through setters, so each render
    // gets its own id and size.
    implData.setId(id);
    implData.setWidth(width);
    implData.setHeight(height);
    // The implementation is built from the ImplData filled just above.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();

  }

}
