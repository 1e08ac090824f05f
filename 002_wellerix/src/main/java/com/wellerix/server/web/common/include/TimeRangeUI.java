/*
 * Acts as the caller-facing proxy for a template that needs one TimeRange and emits date inputs
 * plus a script that seeds a client-side picker with that range. The TimeRange travels from the
 * render call into this proxy's ImplData; the TemplateManager then builds a TimeRangeUIImpl that
 * reads it from there, and reset discards it after writing. Because the argument sits in shared
 * proxy state between those steps, one proxy should not be rendered from two threads at once.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.reports.TimeRange;

@org.jamon.annotations.Template(
  signature = "4F5BFEC65693C7D621E13DDFA296AD63",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "timeRange",
                                    type = "TimeRange")})
public class TimeRangeUI
  extends org.jamon.AbstractTemplateProxy
{
  
  public TimeRangeUI(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected TimeRangeUI(String p_path)
  {
    super(p_path);
  }
  
  public TimeRangeUI()
  {
    super("/com/wellerix/server/web/common/include/TimeRangeUI");
  }
  
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * Holds the required argument; it stays null until setTimeRange is called.
     */
    private TimeRange m_timeRange;
    
    public void setTimeRange(TimeRange p_timeRange)
    {
      m_timeRange = p_timeRange;
    }
    
    public TimeRange getTimeRange()
    {
      return m_timeRange;
    }
    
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
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_implClass)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl) p_implClass.getConstructor(
        new Class[] { org.jamon.TemplateManager.class,
          ImplData.class })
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
    // The implementation copies the time range in its constructor, so it must be built only after
    // the argument has been set.
    return new TimeRangeUIImpl(this.getTemplateManager(), getImplData());
  }
  
  /**
   * Makes a renderer that renders this template for the given time range.
   */
  
  public org.jamon.Renderer makeRenderer(final TimeRange timeRange)
  {
    return new org.jamon.AbstractRenderer()
    {
      
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // The range is captured when the renderer is made, and every renderTo passes that same
        // value.
        TimeRangeUI.this.render(jamonWriter, timeRange);
      }
      
    };
  }
  
  /**
   * Render with the given jamonWriter.
   */
  
  public void render(final java.io.Writer jamonWriter, final TimeRange timeRange)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, timeRange);
    jamonWriter.flush();
  }
  
  /**
   * Render with the given jamonWriter. Does no flushing.
   */
  
  public void renderNoFlush(
    final java.io.Writer jamonWriter,
    final TimeRange timeRange
  )
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Must come before constructImpl, because the implementation reads the range while it is being
    // constructed; a null range is stored as is and fails only when the template dereferences it.
    implData.setTimeRange(timeRange);
    Intf instance =
        (Intf)
          getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    /**
     * Render with the given jamonWriter.
     */
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
}
