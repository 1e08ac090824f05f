/*
 * Proxy for a Jamon template that takes no arguments; its FirefoxPasswordFormFixImpl writes a
 * fixed pair of hidden form inputs. Callers use render, renderNoFlush or makeRenderer. Each of
 * these asks the template manager for an Impl built from this proxy's empty ImplData and lets that
 * Impl write to the writer.
 */
package com.wellerix.server.web.common.include;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(signature="16641E4377F3F072614EBF98F7B441F9")
public class FirefoxPasswordFormFix
  extends org.jamon.AbstractTemplateProxy
{
  
  public FirefoxPasswordFormFix(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  protected FirefoxPasswordFormFix(String p_path)
  {
    super(p_path);
  }
  
  public FirefoxPasswordFormFix()
  {
    super("/com/wellerix/server/web/common/include/FirefoxPasswordFormFix");
  }
  
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {}
  
  
  public static abstract interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public abstract void renderNoFlush(Writer p_writer)
      throws IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  /**
   * Calls the given Impl class's (TemplateManager, ImplData) constructor through reflection.
   * Checked reflection errors are wrapped in RuntimeException, and runtime ones are rethrown as
   * they are.
   */
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl) p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new FirefoxPasswordFormFixImpl(getTemplateManager(), getImplData());
  }
  
  /**
   * The returned renderer renders and flushes only when renderTo runs.
   */
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException
      {
        FirefoxPasswordFormFix.this.render(jamonWriter);
      }
    };
  }
  
  
  /**
   * Same as renderNoFlush, followed by a flush of the writer.
   */
  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  
  /**
   * There are no arguments to store, so the Impl is built straight from the current ImplData.
   */
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
