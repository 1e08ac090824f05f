/*
 * Proxy for a page-header template that combines breadcrumbs, a time control and a large plot
 * dialog. A caller may first set the optional minimum update interval with the chainable setter,
 * then call render or renderNoFlush with the breadcrumb links and the time control model. Both
 * values are stored in ImplData, and the TemplateManager builds the implementation from it. If the
 * interval is never set, its not-default flag stays false, and the implementation reads that flag
 * to apply its own default.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
      requiredArguments={
        @Argument(name="breadcrumbs",type="List<Link>"),
        @Argument(name="timeControlModel",type="TimeControlModel")
      },
      optionalArguments={
        @Argument(name="minUpdateIntervalInMS",type="int")
      },
      signature="1C6D31F0976186C4EB8F71D67A136A34"
)
public class BreadcrumbsAndTimeControl extends org.jamon.AbstractTemplateProxy
{
  protected int minUpdateIntervalInMS;

  public BreadcrumbsAndTimeControl(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected BreadcrumbsAndTimeControl(String p_path)
  {
    super(p_path);
  }

  public BreadcrumbsAndTimeControl()
  {
    super("/com/wellerix/server/web/common/include/BreadcrumbsAndTimeControl");
  }

  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private List<Link> m_breadcrumbs;
    public void setBreadcrumbs(List<Link> breadcrumbs) { m_breadcrumbs = breadcrumbs; }
    public List<Link> getBreadcrumbs() { return m_breadcrumbs; }

    private TimeControlModel m_timeControlModel;
    public void setTimeControlModel(TimeControlModel timeControlModel) { m_timeControlModel = timeControlModel; }
    public TimeControlModel getTimeControlModel() { return m_timeControlModel; }

    private int m_minUpdateIntervalInMS;
    /**
     * Records whether a caller supplied the interval, so an explicit 0 can be told apart from the
     * int default of 0 that an unset field also holds.
     */
    private boolean m_minUpdateIntervalInMS__IsNotDefault;
    public void setMinUpdateIntervalInMS(int minUpdateIntervalInMS) { m_minUpdateIntervalInMS = minUpdateIntervalInMS; m_minUpdateIntervalInMS__IsNotDefault = true; }
    public int getMinUpdateIntervalInMS() { return m_minUpdateIntervalInMS; }
    public boolean getMinUpdateIntervalInMS__IsNotDefault() { return m_minUpdateIntervalInMS__IsNotDefault; }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

 
  // Returns this so calls can be chained, e.g. setMinUpdateIntervalInMS(60000).render(writer,
  // links, model). It has to come before rendering, because the implementation reads the value
  // from ImplData when it is constructed.
  public final BreadcrumbsAndTimeControl setMinUpdateIntervalInMS(int p_minUpdateIntervalInMS)
  {
    getImplData().setMinUpdateIntervalInMS(p_minUpdateIntervalInMS);
    return this;
  }
  
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Builds the named implementation class by reflection from the manager and this ImplData.
      // Checked failures are wrapped in RuntimeException.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, BreadcrumbsAndTimeControl.ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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
    return new BreadcrumbsAndTimeControlImpl(getTemplateManager(), getImplData());
  }

  // The Renderer captures the two required arguments and hands them to render on each renderTo, so
  // any optional interval must already be set on this proxy.
  public org.jamon.Renderer makeRenderer(final List<Link> breadcrumbs, final TimeControlModel timeControlModel)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        BreadcrumbsAndTimeControl.this.render(jamonWriter, breadcrumbs, timeControlModel);
      }
    }
    ;
  }

  public void render(Writer jamonWriter, List<Link> breadcrumbs, TimeControlModel timeControlModel)
    throws IOException
  {
    renderNoFlush(jamonWriter, breadcrumbs, timeControlModel);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, List<Link> breadcrumbs, TimeControlModel timeControlModel)
    throws IOException
  {
    ImplData implData = getImplData();
    // The required arguments go into ImplData before constructImpl, because the implementation's
    // constructor copies them out of it.
    implData.setBreadcrumbs(breadcrumbs);
    implData.setTimeControlModel(timeControlModel);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
