/*
 * Proxy that renders the jQuery UI stylesheet include through Jamon. Each render call asks the
 * TemplateManager for an implementation bound to this proxy's ImplData, lets it write the link
 * tag, and then resets. render adds a flush after output, while renderNoFlush leaves flushing to
 * the caller. makeRenderer exposes the flushing variant as a Renderer object.
 */
package com.wellerix.server.web.common.include;

/**
 * Include for importing jQueryUI CSS.
 */
@org.jamon.annotations.Template(signature="16641E4377F3F072614EBF98F7B441F9")
public class JQueryUICSS
  extends org.jamon.AbstractTemplateProxy
{
  public JQueryUICSS(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected JQueryUICSS(String p_path)
  {
    super(p_path);
  }

  public JQueryUICSS()
  {
    // Without a manager argument, the proxy is identified by this template path string.
    super("/com/wellerix/server/web/common/include/JQueryUICSS");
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
    // Narrows the inherited data object to this template's ImplData. The cast holds because
    // makeImplData creates only this type.
    return ((ImplData) (super.getImplData()));
  }

  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } ).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Direct construction path that skips reflection and always yields the stylesheet
    // implementation.
    return new JQueryUICSSImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {

      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        JQueryUICSS.this.render(jamonWriter);
      }

    }
    ;
  }

  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    JQueryUICSS.Intf instance;
    instance = ((JQueryUICSS.Intf) (getTemplateManager().constructImpl(this) ));
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
