/*
 * Jamon template proxy for a page that takes no arguments; the page's implementation is
 * PreLoginImpl. Callers either render directly with render or renderNoFlush, or get a deferred
 * Renderer from makeRenderer. Each render asks the template manager to build an implementation
 * bound to this proxy's ImplData. It writes the page through that implementation, then calls
 * reset().
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Template;

@Template(signature = "16641E4377F3F072614EBF98F7B441F9")
public class PreLogin
  extends AbstractTemplateProxy
{
  public PreLogin(TemplateManager p_manager) {
    super(p_manager);
  }
  
  protected PreLogin(String p_path) {
    super(p_path);
  }
  
  /**
   * The path string is the key the template manager uses to locate this template.
   */
  public PreLogin() {
    super("/com/wellerix/server/web/cmf/PreLogin");
  }
  
  public static class ImplData
    extends AbstractTemplateProxy.ImplData {}
  
  public static abstract interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public abstract void renderNoFlush(Writer paramWriter)
      throws IOException;
  }
  
  /**
   * Returning this class's own ImplData keeps the downcast in getImplData valid.
   */
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData)super.getImplData();
  }
  
  /**
   * Builds the implementation reflectively through its public (TemplateManager, ImplData)
   * constructor. Unchecked exceptions pass through unchanged, and checked reflective failures are
   * wrapped in RuntimeException.
   */
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      Constructor<? extends AbstractTemplateImpl> constructor = p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class });
      return (AbstractTemplateImpl)constructor.newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  

  protected AbstractTemplateImpl constructImpl()
  {
    return new PreLoginImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        PreLogin.this.render(jamonWriter);
      }
    };
  }
  
  /**
   * Flushes only after the whole page is written; renderNoFlush leaves flushing to its caller.
   */
  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // The cast requires whatever implementation the manager picks to implement PreLogin.Intf.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
