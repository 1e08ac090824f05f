/*
 * Template proxy for a Jamon template that takes no arguments, so its ImplData adds nothing to the
 * parent's. renderNoFlush asks the TemplateManager for an implementation, renders it, then calls
 * reset(). The no-argument constructImpl builds NameserviceFormImpl directly, while
 * constructImpl(Class) finds the class's (TemplateManager, ImplData) constructor by reflection.
 * render does the same as renderNoFlush and also flushes the writer.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

@org.jamon.annotations.Template(signature="16641E4377F3F072614EBF98F7B441F9")
public class NameserviceForm extends org.jamon.AbstractTemplateProxy
{
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }

  public NameserviceForm(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected NameserviceForm(String p_path)
  {
    super(p_path);
  }

  public NameserviceForm()
  {
    super("/com/wellerix/server/web/cmf/wizard/service/hdfs/NameserviceForm");
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Runtime exceptions from reflection pass through unchanged; checked ones, such as a missing
      // constructor, are wrapped in RuntimeException.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData()});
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

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new NameserviceFormImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
         throws java.io.IOException
      {
        // The returned Renderer renders through the proxy each time renderTo is called, flushing
        // the writer too.
        NameserviceForm.this.render(jamonWriter);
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
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter );
    // Resetting after each render clears the template data, so the proxy must be set up again
    // before it renders another time.
    reset();
  }

public interface Intf
  extends org.jamon.AbstractTemplateProxy.Intf
{

  void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException;

}
}
