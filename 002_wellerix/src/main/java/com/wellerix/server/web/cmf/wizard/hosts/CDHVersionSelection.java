/*
 * Jamon proxy for a template that takes no arguments and renders the CDH version picker. A caller
 * builds it with a TemplateManager, or with the default path, and calls render or renderNoFlush.
 * renderNoFlush asks the manager for an implementation tied to this proxy, casts it to Intf and
 * lets it write, then calls reset. The implementation is built either by reflection or directly as
 * CDHVersionSelectionImpl, and both ways hand it this proxy's manager and ImplData.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

@org.jamon.annotations.Template(
    signature="16641E4377F3F072614EBF98F7B441F9",
    requiredArguments={

    }
)
public class CDHVersionSelection
  extends org.jamon.AbstractTemplateProxy
{
  

  public CDHVersionSelection(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected CDHVersionSelection(String p_path)
  {
    super(p_path);
  }
  
  public CDHVersionSelection()
  {
    super("/com/wellerix/server/web/cmf/wizard/hosts/CDHVersionSelection");
  }
  


  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {

  }
  
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;


  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Reflective path used when the manager supplies an implementation class: that class must have a
  // public (TemplateManager, ImplData) constructor. Unchecked exceptions pass through unchanged,
  // and checked ones such as NoSuchMethodException come back wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor( new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance ( new Object[] { getTemplateManager(), getImplData() } );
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
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new CDHVersionSelectionImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    // The Renderer goes through render rather than renderNoFlush, so output written through it is
    // always flushed.
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        CDHVersionSelection.this.render(jamonWriter);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    // Flushes only after the whole fragment is written; if rendering throws, nothing is flushed.
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset is reached only when rendering returns normally; an IOException skips it.
    reset();
  }

}
