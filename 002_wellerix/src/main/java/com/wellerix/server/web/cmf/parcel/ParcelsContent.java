/*
 * Jamon proxy for the parcels page content template, which takes no arguments. Calling render or
 * renderNoFlush asks the template manager to build the implementation, writes its output, and then
 * resets the proxy. makeRenderer defers the same work until renderTo is called.
 */
package com.wellerix.server.web.cmf.parcel;

import org.jamon.AbstractTemplateProxy;
import org.jamon.annotations.Template;

/**
 * Annotation metadata Jamon uses to recognize the template; with no argument lists declared, the
 * template takes nothing from callers.
 */
@Template(
  signature = "16641E4377F3F072614EBF98F7B441F9"
)
public class ParcelsContent extends AbstractTemplateProxy
  {

    private static final String PATH = "/com/wellerix/server/web/cmf/parcel/ParcelsContent";

    public interface Intf
      extends AbstractTemplateProxy.Intf
    {

      void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException;

    }

    /**
     * Empty because the template has no arguments; it exists so the reflective constructor
     * signature stays uniform.
     */
    public static class ImplData
      extends AbstractTemplateProxy.ImplData
    {
    }
    public ParcelsContent(org.jamon.TemplateManager p_templateManager)
    {
      super(p_templateManager);
    }

    protected ParcelsContent(String p_path)
    {
      super(p_path);
    }

    public ParcelsContent()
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
     * Reflectively calls the (TemplateManager, ImplData) constructor of the chosen class, passing
     * runtime exceptions through and wrapping checked ones in RuntimeException.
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

    /**
     * Default implementation built when the template manager picks no other class.
     */
    @Override
    protected org.jamon.AbstractTemplateImpl constructImpl()
    {
      return new ParcelsContentImpl(getTemplateManager(), getImplData());
    }

    public org.jamon.Renderer makeRenderer()
    {
      return new org.jamon.AbstractRenderer()
      {
        @Override public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          ParcelsContent.this.render(jamonWriter);
        }
      };
    }
    public void render(java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      renderNoFlush(jamonWriter);
      jamonWriter.flush();
    }

    /**
     * Builds a fresh implementation on each call and clears the proxy afterwards; unlike render,
     * it leaves flushing to the caller.
     */
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      Intf instance = (Intf) getTemplateManager().constructImpl(this);
      instance.renderNoFlush(jamonWriter);
      reset();
    }


  }
