/*
 * Jamon proxy for the jQuery UI script include. A caller constructs it, then calls render to write
 * and flush, or renderNoFlush to write only. Both routes obtain the implementation from the
 * TemplateManager, which receives this proxy and its argument-free ImplData. The proxy resets
 * after a successful render.
 */
package com.wellerix.server.web.common.include;

/**
 * Include for importing jQueryUI JS.
 */
@org.jamon.annotations.Template(signature="16641E4377F3F072614EBF98F7B441F9")
public class JQueryUIJS
  extends org.jamon.AbstractTemplateProxy
{
  public JQueryUIJS(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected JQueryUIJS(String p_path)
  {
    super(p_path);
  }

  public JQueryUIJS()
  {
    super("/com/wellerix/server/web/common/include/JQueryUIJS");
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
      // Checked failures from constructor lookup or invocation, such as a missing
      // (TemplateManager, ImplData) constructor, surface as RuntimeException. Unchecked ones are
      // rethrown as they are.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } ).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new JQueryUIJSImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    // The anonymous Renderer keeps a reference to this proxy and renders through it.
    return new org.jamon.AbstractRenderer() {

      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        JQueryUIJS.this.render(jamonWriter);
      }

    }
    ;
  }

  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    // flush is reached only if renderNoFlush completes without throwing.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    JQueryUIJS.Intf instance;
    instance = ((JQueryUIJS.Intf) (getTemplateManager().constructImpl(this) ));
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
