/*
 * Jamon template proxy with no arguments for the supported-platform help links. renderNoFlush asks
 * the TemplateManager for an implementation built from the empty data, writes it, then resets.
 * render adds a flush, and makeRenderer defers that flushing render until renderTo is called.
 */
package com.wellerix.server.web.cmf.include;

import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.annotations.Template;

@Template(signature = "16641E4377F3F072614EBF98F7B441F9")
public class SupportedHelpLinks
  extends AbstractTemplateProxy
{

  /**
   * Carries no fields of its own; it gives the reflective constructor lookup a concrete ImplData
   * type to match.
   */
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final Writer jamonWriter)
      throws java.io.IOException
    ;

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
  
  /**
   * Looks up the (TemplateManager, ImplData) constructor. A RuntimeException is rethrown as is,
   * while checked reflection failures such as a missing constructor come back wrapped in
   * RuntimeException.
   */
  public org.jamon.AbstractTemplateImpl constructImpl(final Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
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
    return new SupportedHelpLinksImpl(getTemplateManager(), getImplData());
  }
  
  public SupportedHelpLinks(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected SupportedHelpLinks(String p_path)
  {
    super(p_path);
  }
  
  public SupportedHelpLinks()
  {
    super("/com/wellerix/server/web/cmf/include/SupportedHelpLinks");
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(final Writer jamonWriter)
        throws java.io.IOException
      {
        SupportedHelpLinks.this.render(jamonWriter);
      }
    };
  }
  
  public void render(final Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    // The flush happens only here, so renderNoFlush can be nested inside a larger page that the
    // caller flushes.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final Writer jamonWriter)
    throws java.io.IOException
  {
    final Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
}
