/*
 * Proxy for a template that writes a page reload script. Its only argument is an optional delay in
 * seconds, set through the chaining setter before render or renderNoFlush. Rendering asks the
 * TemplateManager for AjaxReloadImpl, renders through it and then resets the proxy. With no
 * required arguments, render takes only the writer.
 */
package com.wellerix.server.web.common;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
  signature = "53ABB9296D2064A2C1AA75A44539714F",
  optionalArguments = { @Argument(name = "durationInSecondsBeforeReload", type ="int") })
public class AjaxReload
  extends AbstractTemplateProxy
{
  // The __IsNotDefault marker lets AjaxReloadImpl tell an unset delay from one the caller set,
  // including an explicit 0.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setDurationInSecondsBeforeReload(int p_durationInSecondsBeforeReload)
    {
      m_durationInSecondsBeforeReload = p_durationInSecondsBeforeReload;
      m_durationInSecondsBeforeReload__IsNotDefault = true;
    }
    private int m_durationInSecondsBeforeReload;
    public int getDurationInSecondsBeforeReload()
    {
      return m_durationInSecondsBeforeReload;
    }
    private boolean m_durationInSecondsBeforeReload__IsNotDefault;
    public boolean getDurationInSecondsBeforeReload__IsNotDefault()
    {
      return m_durationInSecondsBeforeReload__IsNotDefault;
    }
    
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
      return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  
  protected int durationInSecondsBeforeReload;
  // Returns this for chaining, e.g. new
  // AjaxReload(manager).setDurationInSecondsBeforeReload(3).render(writer) writes a reload after
  // three seconds.
  public final AjaxReload setDurationInSecondsBeforeReload(int p_durationInSecondsBeforeReload)
  {
    (getImplData()).setDurationInSecondsBeforeReload(p_durationInSecondsBeforeReload);
    return this;
  }
  
  
  public AjaxReload(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected AjaxReload(String p_path)
  {
    super(p_path);
  }
  
  public AjaxReload()
  {
    super("/com/wellerix/server/web/common/AjaxReload");
  }
  
  
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
  // Reflective path: the class needs a (TemplateManager, ImplData) constructor. Checked failures
  // are wrapped in RuntimeException and unchecked ones pass through.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return (AbstractTemplateImpl)
        p_class.getConstructor(
          new Class[] { TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected AbstractTemplateImpl constructImpl() {
    return new AjaxReloadImpl(getTemplateManager(), getImplData());
  }
  
  
  public Renderer makeRenderer(
    ) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter
);
      }
    };
  }
  
  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter
);
    // Only render flushes; renderNoFlush leaves flushing to the caller.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Not reached if rendering throws.
    reset();
  }
  
}
