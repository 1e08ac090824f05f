/*
 * Defines the caller-facing Jamon proxy for the compact time control template, which takes one
 * required argument, a TimeControlModel. A caller creates it with a TemplateManager and calls
 * render or renderNoFlush with a model. The model is stored in ImplData, the manager builds the
 * implementation from that ImplData, the implementation writes the output, and then the proxy is
 * reset. The model must be stored before the implementation is built, because the implementation's
 * constructor copies it.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.TimeControlModel;

@org.jamon.annotations.Template(
  signature="67A00567713E9C84A759D402CDB8D838",
  requiredArguments={
  @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel")}
)
public class TimeControlMini
  extends org.jamon.AbstractTemplateProxy
{
  public TimeControlMini(org.jamon.TemplateManager p_manager)
  { super(p_manager); }
  
  protected TimeControlMini(String p_path)
  { super(p_path); }

  public TimeControlMini()
  { super("/com/wellerix/server/web/common/include/TimeControlMini"); }
  
  // Holds the single argument between the render call and the construction of the implementation.
  // It has no IsNotDefault flag because the argument is required and has no default.
  static public class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setTimeControlModel(TimeControlModel p_timeControlModel)
    {
      m_timeControlModel = p_timeControlModel;
    }
    private TimeControlModel m_timeControlModel;
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
                                        
  }
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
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
  
  // Builds an implementation class by reflection, so that class needs a public constructor taking
  // (TemplateManager, ImplData). Runtime exceptions pass through unchanged. Checked reflection
  // failures, such as a missing constructor, are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new TimeControlMiniImpl(getTemplateManager(), getImplData());
  }
  
  // The returned Renderer captures the model. Each renderTo call runs the full render, including
  // the flush.
  public org.jamon.Renderer makeRenderer(final TimeControlModel p_timeControlModel)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, p_timeControlModel);
      }
    };
  }
  
  
  public void render(final java.io.Writer jamonWriter, final TimeControlModel p_timeControlModel)
    throws java.io.IOException
  {
    // render differs from renderNoFlush only in flushing the writer afterwards.
    renderNoFlush(jamonWriter, p_timeControlModel);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final TimeControlModel p_timeControlModel)
    throws java.io.IOException
  {
    ImplData _jamon_implData = getImplData();
    // The argument has to be set before constructImpl, since TimeControlMiniImpl reads it in its
    // constructor.
    _jamon_implData.setTimeControlModel(p_timeControlModel);
    Intf _jamon_impl = (Intf) getTemplateManager().constructImpl(this);
    _jamon_impl.renderNoFlush(jamonWriter);
    // reset() runs only after the implementation has finished writing.
    reset();
  }
  
}
