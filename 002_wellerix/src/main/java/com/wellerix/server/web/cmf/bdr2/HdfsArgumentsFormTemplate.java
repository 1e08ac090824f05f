/*
 * Proxy for a template with no arguments that writes the advanced options block of an HDFS
 * replication form. render and renderNoFlush ask the TemplateManager for an
 * HdfsArgumentsFormTemplateImpl bound to this proxy's ImplData and let it write the markup; render
 * then flushes the writer, and renderNoFlush resets the proxy. It extends AbstractTemplateProxy
 * directly, so it has no inherited arguments and no parent renderer.
 */
package com.wellerix.server.web.cmf.bdr2;

@org.jamon.annotations.Template(
    signature="16641E4377F3F072614EBF98F7B441F9"
)
public class HdfsArgumentsFormTemplate extends org.jamon.AbstractTemplateProxy
{
  public HdfsArgumentsFormTemplate(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected HdfsArgumentsFormTemplate(String p_path)
  {
    super(p_path);
  }

  public HdfsArgumentsFormTemplate()
  {
    super("/com/cloudera/server/web/cmf/bdr2/HdfsArgumentsFormTemplate");
  }

  /**
   * Empty because the template takes no arguments.
   */
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {

  }

  public static interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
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

  /**
   * Reflective construction expects a (TemplateManager, ImplData) constructor; checked failures
   * are wrapped in RuntimeException.
   */
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] {
        org.jamon.TemplateManager.class
      , ImplData.class
      }).newInstance(new Object[] {getTemplateManager(), getImplData()});
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HdfsArgumentsFormTemplateImpl(this.getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(
  )
  {
    // The returned Renderer calls render, so output written through it is flushed.
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(java.io.Writer jamonWriter)
      throws java.io.IOException
      {
        HdfsArgumentsFormTemplate.this.render(jamonWriter
        );
      }
    }
    ;
  }

  public void render(java.io.Writer jamonWriter
  )
  throws java.io.IOException
  {
    renderNoFlush(jamonWriter
    );
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter
  )
  throws java.io.IOException
  {
    // The cast requires the built implementation to implement Intf.
    HdfsArgumentsFormTemplate.Intf instance = (HdfsArgumentsFormTemplate.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
    );
    this.reset();
  }

}
