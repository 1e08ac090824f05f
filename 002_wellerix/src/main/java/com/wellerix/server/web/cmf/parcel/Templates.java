/*
 * Jamon proxy for the parcels client-side templates, which take no arguments. Calling render or
 * renderNoFlush asks the template manager to build TemplatesImpl, writes its output, and then
 * resets the proxy. makeRenderer defers that work until renderTo is called.
 */
package com.wellerix.server.web.cmf.parcel;

import org.jamon.AbstractTemplateProxy;
import org.jamon.annotations.Template;

/**
 * Annotation metadata Jamon uses to recognize the template; no argument lists are declared.
 */
@Template(
  signature = "16641E4377F3F072614EBF98F7B441F9"
)
public class Templates extends AbstractTemplateProxy
  {

    private static final String PATH = "/com/wellerix/server/web/cmf/parcel/Templates";

    public interface Intf
      extends AbstractTemplateProxy.Intf
    {

      void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException;

    }

    /**
     * Empty argument holder, kept so the reflective constructor signature matches every template
     * proxy.
     */
    public static class ImplData
      extends AbstractTemplateProxy.ImplData
    {
    }
    public Templates(org.jamon.TemplateManager p_templateManager)
    {
      super(p_templateManager);
    }

    protected Templates(String p_path)
    {
      super(p_path);
    }

    public Templates()
    {
      super(PATH);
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
     * Builds the given class through its (TemplateManager, ImplData) constructor, rethrowing
     * runtime exceptions and wrapping checked reflection failures in RuntimeException.
     */
    @Override
    public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
    {
      try
      {
        return p_class
          .getConstructor(
                          new Class[] { org.jamon.TemplateManager.class, ImplData.class })
          .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
      // Default implementation used unless the template manager substitutes another class.
      return new TemplatesImpl(getTemplateManager(), getImplData());
    }

    public org.jamon.Renderer makeRenderer()
    {
      return new org.jamon.AbstractRenderer()
      {
        @Override public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          Templates.this.render(jamonWriter);
        }
      };
    }
    /**
     * Renders without flushing, then flushes the writer.
     */
    public void render(java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      renderNoFlush(jamonWriter);
      jamonWriter.flush();
    }

    /**
     * Each call constructs a new implementation and resets the proxy afterwards, and the writer is
     * not flushed here.
     */
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      Intf instance = (Intf) getTemplateManager().constructImpl(this);
      instance.renderNoFlush(jamonWriter);
      reset();
    }


  }
