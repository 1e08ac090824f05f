/*
 * Proxy for a pagination-bar template that takes no arguments. A caller builds it, with or without
 * a TemplateManager, and calls render or renderNoFlush. That call asks the manager for an
 * implementation bound to this proxy's ImplData, lets it write the markup, and then calls reset so
 * the proxy can be rendered again.
 */
package com.wellerix.server.web.cmf.include;

import org.jamon.annotations.Template;

@Template(
    signature = "16641E4377F3F072614EBF98F7B441F9"
)
public class FilterTablePagination
  extends org.jamon.AbstractTemplateProxy
{
  /**
   * Empty because the template declares no arguments. It still exists so that constructImpl has an
   * ImplData of this template's own type to pass to the implementation.
   */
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

  public ImplData getImplData()
  {
    return  (ImplData) super.getImplData();
  }

  public FilterTablePagination(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected FilterTablePagination(String p_path)
  {
    super(p_path);
  }

  public FilterTablePagination()
  {
    super("/com/wellerix/server/web/cmf/include/FilterTablePagination");
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Looks up the public (TemplateManager, ImplData) constructor by reflection. Unchecked
      // exceptions pass through unchanged, while checked reflection failures, such as a missing
      // constructor, are wrapped in RuntimeException.
      return  p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, FilterTablePagination.ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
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
    return new com.wellerix.server.web.cmf.include.FilterTablePaginationImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        FilterTablePagination.this.render(jamonWriter);
      }
    };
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
    // The cast holds only if the manager returns an implementation of Intf, such as
    // FilterTablePaginationImpl.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
