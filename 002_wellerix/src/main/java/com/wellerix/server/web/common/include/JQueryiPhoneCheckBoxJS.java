/*
 * Jamon proxy for the iPhone-style checkbox include. A render call hands this proxy to the
 * TemplateManager, casts the constructed implementation to Intf, and lets it write to the supplied
 * writer before resetting. ImplData declares no fields, so nothing has to be set before rendering.
 * The Renderer from makeRenderer routes through the flushing render method.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(signature="16641E4377F3F072614EBF98F7B441F9")
public class JQueryiPhoneCheckBoxJS
  extends org.jamon.AbstractTemplateProxy
{
  public JQueryiPhoneCheckBoxJS(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected JQueryiPhoneCheckBoxJS(String p_path)
  {
    super(p_path);
  }

  public JQueryiPhoneCheckBoxJS()
  {
    // The no-argument constructor ties the proxy to this template path.
    super("/com/wellerix/server/web/common/include/JQueryiPhoneCheckBoxJS");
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
    // The cast is valid because makeImplData only ever creates this nested ImplData type.
    return ((ImplData) (super.getImplData()));
  }

  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Needs a public constructor with parameters (TemplateManager, ImplData). Checked reflection
      // exceptions become RuntimeException, and runtime exceptions are rethrown unchanged.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } ).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Direct construction path returning the checkbox implementation with the proxy's manager and
    // data.
    return new JQueryiPhoneCheckBoxJSImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {

      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        JQueryiPhoneCheckBoxJS.this.render(jamonWriter);
      }

    }
    ;
  }

  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    // Unlike renderNoFlush, this variant flushes the writer once output succeeds.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    JQueryiPhoneCheckBoxJS.Intf instance;
    // A ClassCastException results if the manager returns an implementation that does not
    // implement Intf.
    instance = ((JQueryiPhoneCheckBoxJS.Intf) (getTemplateManager().constructImpl(this) ));
    instance.renderNoFlush(jamonWriter);
    // Skipped when the implementation throws IOException during writing.
    reset();
  }

}
