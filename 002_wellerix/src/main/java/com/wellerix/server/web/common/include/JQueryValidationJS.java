/*
 * Jamon proxy for the jQuery validation include. render and renderNoFlush both defer to an
 * implementation that the TemplateManager constructs from this proxy, passing along its field-less
 * ImplData. After the implementation writes its markup, the proxy calls reset. Only render flushes
 * the writer afterwards.
 */
package com.wellerix.server.web.common.include;

/**
 * Include for importing jQuery validation JS.
 */
@org.jamon.annotations.Template(signature="16641E4377F3F072614EBF98F7B441F9")
public class JQueryValidationJS
  extends org.jamon.AbstractTemplateProxy
{
  public JQueryValidationJS(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected JQueryValidationJS(String p_path)
  {
    super(p_path);
  }

  public JQueryValidationJS()
  {
    // The path string identifies the template when no manager is supplied.
    super("/com/wellerix/server/web/common/include/JQueryValidationJS");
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
      // The implementation class must expose a public (TemplateManager, ImplData) constructor.
      // Checked reflection errors are wrapped in RuntimeException, and runtime ones propagate
      // untouched.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } ).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Builds the validation implementation directly, without going through reflection.
    return new JQueryValidationJSImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {

      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        JQueryValidationJS.this.render(jamonWriter);
      }

    }
    ;
  }

  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    // Flushing follows only a successful renderNoFlush.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    JQueryValidationJS.Intf instance;
    instance = ((JQueryValidationJS.Intf) (getTemplateManager().constructImpl(this) ));
    instance.renderNoFlush(jamonWriter);
    // reset is skipped if the implementation throws IOException while writing.
    reset();
  }

}
