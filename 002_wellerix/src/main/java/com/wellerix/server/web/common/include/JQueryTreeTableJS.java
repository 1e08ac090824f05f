/*
 * Proxy for the tree table include template. render or renderNoFlush obtains an implementation
 * from the TemplateManager, has it write the script markup, then calls reset. The nested ImplData
 * carries no fields, so rendering needs no arguments, and Intf is the contract the implementation
 * is cast to.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(signature="16641E4377F3F072614EBF98F7B441F9")
public class JQueryTreeTableJS
  extends org.jamon.AbstractTemplateProxy
{
  public JQueryTreeTableJS(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected JQueryTreeTableJS(String p_path)
  {
    super(p_path);
  }

  public JQueryTreeTableJS()
  {
    super("/com/wellerix/server/web/common/include/JQueryTreeTableJS");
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
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } ).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new JQueryTreeTableJSImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {

      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Delegating to render means output through a Renderer is always flushed afterwards.
        JQueryTreeTableJS.this.render(jamonWriter);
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
    JQueryTreeTableJS.Intf instance;
    // The manager's result is cast to Intf, so whatever class it constructs must implement it or a
    // ClassCastException is thrown.
    instance = ((JQueryTreeTableJS.Intf) (getTemplateManager().constructImpl(this) ));
    instance.renderNoFlush(jamonWriter);
    // reset runs only after a normal return; an IOException from the writer skips it.
    reset();
  }

}
