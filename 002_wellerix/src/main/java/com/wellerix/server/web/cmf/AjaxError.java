/*
 * Renders an error fragment for one required message. A caller uses render or renderNoFlush, or
 * wraps the message in a Renderer through makeRenderer. The message is put on this proxy's
 * ImplData. The TemplateManager then builds an Intf implementation from that data (AjaxErrorImpl
 * by default), which writes the markup. The ImplData is state held by the proxy across these
 * steps, so setting the message must come before the implementation is constructed.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

/**
 * Jamon proxy for the error fragment that an AJAX request gets back in place of the content it
 * asked for.
 */
@org.jamon.annotations.Template(
  signature = "9B3586ACEFDC3C901505681C325BB791",
  inheritanceDepth = 0,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "message", type = "String") },
  optionalArguments = {
     })
public class AjaxError
  extends org.jamon.AbstractTemplateProxy
{
  public AjaxError(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AjaxError(String p_path)
  {
    super(p_path);
  }

  // With no manager given, the template is named by its path, which matches this class's package
  // and name.
  public AjaxError()
  {
    super("/com/wellerix/server/web/cmf/AjaxError");
  }

  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setMessage(String message)
    {
      m_message = message;
    }
    public String getMessage()
    {
      return m_message;
    }
    private String m_message;

  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    // Returning this class's own ImplData subtype is what lets getImplData below cast without
    // failing.
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Builds an implementation reflectively through its (TemplateManager, ImplData) constructor.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Runtime exceptions pass through unchanged, and checked reflection failures such as a
      // missing constructor are wrapped below.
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
    // The default implementation, built directly from the same manager and data without
    // reflection.
    return new AjaxErrorImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(final String message)
  {
    // The renderer keeps only the message and renders through render, so output happens, and is
    // flushed, each time renderTo is called.
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        AjaxError.this.render(jamonWriter, message);
      }
    };
  }

  public void render(Writer jamonWriter, final String message)
    throws IOException
  {
    renderNoFlush(jamonWriter, message);
    // This flush is the only difference from renderNoFlush.
    jamonWriter.flush();
  }

  // The arguments go onto the shared ImplData before the impl is built; reset() then clears them.
  public void renderNoFlush(Writer jamonWriter, final String message)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setMessage(message);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
}
