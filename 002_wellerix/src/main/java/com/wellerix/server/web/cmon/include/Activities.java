/*
 * Proxy for the Jamon template that renders the activities section of a page from a time-control
 * model and an activity page model. A caller builds it with a TemplateManager and then calls
 * render, renderNoFlush or makeRenderer. renderNoFlush stores both arguments in the proxy's
 * ImplData, asks the manager for an implementation built from that ImplData, lets it write the
 * markup and then calls reset. The arguments therefore live in ImplData only between the setters
 * and the construction of the implementation.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.server.web.cmon.ActivityPageModel;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * The required arguments are listed in the same order that render and renderNoFlush take them.
 */
@Template(signature="B40FB544801C05F01A8D710AF7B191ED", requiredArguments={@Argument(name="timeControlModel", type="TimeControlModel"), @Argument(name="pageModel", type="ActivityPageModel")})
public class Activities
  extends AbstractTemplateProxy
{
  public Activities(TemplateManager p_manager) { super(p_manager); }
  
  protected Activities(String p_path) { super(p_path); }
  

  public Activities() { super("/com/wellerix/server/web/cmon/include/Activities"); }
  

  // Carries the two required arguments from renderNoFlush's setters to the ActivitiesImpl
  // constructor, which copies them into final fields.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    private TimeControlModel m_timeControlModel;
    

    public void setTimeControlModel(TimeControlModel p_timeControlModel) { m_timeControlModel = p_timeControlModel; }
    public TimeControlModel getTimeControlModel() { return m_timeControlModel; }
    
    private ActivityPageModel m_pageModel;
    
    public void setPageModel(ActivityPageModel p_pageModel) { m_pageModel = p_pageModel; }
    public ActivityPageModel getPageModel() { return m_pageModel; }
  }
  

  public static abstract interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  

  // Supplies this ImplData subtype, which the cast in getImplData below relies on.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() { return (ImplData)super.getImplData(); }
  
  // Builds an implementation class chosen at run time through its (TemplateManager, ImplData)
  // constructor. Unchecked exceptions are rethrown as they are. Checked reflection failures, such
  // as a missing constructor, are wrapped in a RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try {
      return (AbstractTemplateImpl)p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  // The default implementation is built directly from the current ImplData, so the arguments must
  // already be set.
  protected AbstractTemplateImpl constructImpl() {
    return new ActivitiesImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments now but renders, and flushes, only when renderTo is called.
  public Renderer makeRenderer(final TimeControlModel timeControlModel, final ActivityPageModel pageModel) {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException {
        render(jamonWriter, timeControlModel, pageModel);
      }
    };
  }
  
  public void render(Writer jamonWriter, TimeControlModel timeControlModel, ActivityPageModel pageModel) throws IOException {
    renderNoFlush(jamonWriter, timeControlModel, pageModel);
    jamonWriter.flush();
  }
  

  // The setters must run before constructImpl because the implementation reads ImplData in its
  // constructor; reset afterwards clears the proxy for its next use.
  public void renderNoFlush(Writer jamonWriter, TimeControlModel timeControlModel, ActivityPageModel pageModel)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setTimeControlModel(timeControlModel);
    implData.setPageModel(pageModel);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
