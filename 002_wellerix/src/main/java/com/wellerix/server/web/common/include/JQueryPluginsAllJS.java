/*
 * Jamon template proxy for the jQuery plugins include. Callers build it with a TemplateManager or
 * a path and then call render or renderNoFlush. Either call asks the manager for an
 * implementation, lets it write markup to the writer, and then resets the proxy. The empty
 * ImplData means the template takes no arguments. makeRenderer wraps the same flushing render call
 * for callers that want a Renderer.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(signature="16641E4377F3F072614EBF98F7B441F9")
public class JQueryPluginsAllJS
  extends org.jamon.AbstractTemplateProxy
{
  public JQueryPluginsAllJS(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected JQueryPluginsAllJS(String p_path)
  {
    super(p_path);
  }

  public JQueryPluginsAllJS()
  {
    // The no-argument constructor binds the proxy to its fixed template path.
    super("/com/wellerix/server/web/common/include/JQueryPluginsAllJS");
  }

  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return ((ImplData) (super.getImplData()));
  }

  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflection needs a public constructor taking exactly (TemplateManager, ImplData). Runtime
      // exceptions pass through unchanged, while checked reflection failures are wrapped in
      // RuntimeException.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } ).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new JQueryPluginsAllJSImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {

      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        JQueryPluginsAllJS.this.render(jamonWriter);
      }

    }
    ;
  }

  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    // Flushing here is the only difference from calling renderNoFlush directly.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    JQueryPluginsAllJS.Intf instance;
    instance = ((JQueryPluginsAllJS.Intf) (getTemplateManager().constructImpl(this) ));
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
