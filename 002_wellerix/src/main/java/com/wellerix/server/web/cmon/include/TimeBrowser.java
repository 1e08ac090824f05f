/*
 * Jamon template proxy for a time browser widget that takes four required arguments: width,
 * height, id and a TimeControlModel. Callers either render directly or wrap the arguments in a
 * Renderer to run later. Each render stores the arguments in the proxy's ImplData, asks the
 * TemplateManager to build the implementation from that data, renders through it and then resets
 * the proxy.
 */
package com.wellerix.server.web.cmon.include;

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

@Template(signature="69AFFA1E71E47CADE72375C304D05BE5", requiredArguments={@Argument(name="width", type="String"), @Argument(name="height", type="String"), @Argument(name="id", type="String"), @Argument(name="timeControlModel", type="TimeControlModel")})
public class TimeBrowser
  extends AbstractTemplateProxy
{
  // Carries the four arguments from renderNoFlush to the implementation object that is constructed
  // with this data.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    public void setWidth(String p_width) {
      m_width = p_width;
    }
    private String m_width;
    public String getWidth() { return m_width; }

    public void setHeight(String p_height) {
      m_height = p_height;
    }
    private String m_height;
    public String getHeight() { return m_height; }

    public void setId(String p_id) {
      m_id = p_id;
    }
    private String m_id;
    public String getId() { return m_id; }

    public void setTimeControlModel(TimeControlModel p_timeControlModel) {
      m_timeControlModel = p_timeControlModel;
    }
    private TimeControlModel m_timeControlModel;
    public TimeControlModel getTimeControlModel() { return m_timeControlModel; }

  }

  @Override
  protected ImplData makeImplData() {
    return new ImplData();
  }

  protected interface Intf
    extends AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Reflectively builds an implementation class, which must declare a public (TemplateManager,
  // TimeBrowser.ImplData) constructor. Runtime exceptions are rethrown as they are, while checked
  // ones such as NoSuchMethodException or InvocationTargetException are wrapped in
  // RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return p_class
        .getConstructor(new Class[] { TemplateManager.class, TimeBrowser.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Builds TimeBrowserImpl directly with the current manager and data, with no reflection.
  protected AbstractTemplateImpl constructImpl() {
    return new TimeBrowserImpl(getTemplateManager(), getImplData());
  }

  public TimeBrowser(TemplateManager p_manager) {
    super(p_manager);
  }

  // Identifies the template by its path; the other constructor takes a TemplateManager instead.
  public TimeBrowser() {
    super("/com/wellerix/server/web/cmon/include/TimeBrowser");
  }

  // The arguments are captured as final locals. Nothing renders until renderTo is called, and each
  // call runs a full render, including the flush, through this proxy.
  public Renderer makeRenderer(final String width, final String height, final String id, final TimeControlModel timeControlModel) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        TimeBrowser.this.render(jamonWriter, width, height, id, timeControlModel);
      }
    };
  }
  public void render(Writer jamonWriter, String width, String height, String id, TimeControlModel timeControlModel)
    throws IOException
  {
    renderNoFlush(jamonWriter, width, height, id, timeControlModel);
    // render flushes the writer, while renderNoFlush leaves flushing to the caller, as needed when
    // this output is nested inside a larger page.
    jamonWriter.flush();
  }
  public void renderNoFlush(Writer jamonWriter, String width, String height, String id, TimeControlModel timeControlModel)
    throws IOException
  {
    ImplData implData = getImplData();
                                          // The arguments must be stored before constructImpl
                                          // runs, because the implementation is built from this
                                          // ImplData.
                                          implData.setWidth(width);
                                          implData.setHeight(height);
                                          implData.setId(id);
                                          implData.setTimeControlModel(timeControlModel);
    (( Intf ) getTemplateManager().constructImpl(this)).renderNoFlush(jamonWriter);
    // Reached only when rendering succeeds; an IOException skips the reset and leaves the
    // arguments stored in ImplData.
    reset(); // free up resources
  }
}
