/*
 * Proxy for a template that takes one required argument, the IDs of created services, and hands
 * rendering to ReviewAndAddServicesResultImpl. A render call stores the IDs in the proxy's
 * ImplData and asks the TemplateManager for an impl built from that data. It then lets the impl
 * write and calls reset(). render also flushes the writer, while renderNoFlush leaves flushing to
 * the caller.
 */
package com.wellerix.server.web.cmf.include;

import java.util.Collection;

@org.jamon.annotations.Template(
  signature="0A43C2CD2E5CB131ECE804FCAA18B19A",
  requiredArguments={
    @org.jamon.annotations.Argument(name = "createdServiceIds", type = "Collection<Long>")}
)
public class ReviewAndAddServicesResult
  extends org.jamon.AbstractTemplateProxy
{

  // Holds the argument between the proxy call and the impl's constructor, which copies it out.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private Collection<Long> m_createdServiceIds;

    public void setCreatedServiceIds(final Collection<Long> p_createdServiceIds)
    {
      m_createdServiceIds = p_createdServiceIds;
    }

    public Collection<Long> getCreatedServiceIds()
    {
      return m_createdServiceIds;
    }
  }

  public ReviewAndAddServicesResult(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ReviewAndAddServicesResult(final String p_path)
  {
    super(p_path);
  }

  public ReviewAndAddServicesResult()
  {
    super("/com/wellerix/server/web/cmf/include/ReviewAndAddServicesResult");
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    ;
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

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    // Builds the impl class by reflection through its (TemplateManager, ImplData) constructor.
    // Unchecked exceptions pass through unchanged, and checked ones, such as a missing
    // constructor, are wrapped in RuntimeException.
    try {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ReviewAndAddServicesResultImpl(getTemplateManager(), getImplData());
  }

  // The returned renderer captures the IDs and renders nothing until renderTo is called, then
  // flushes as render does.
  public org.jamon.Renderer makeRenderer(Collection<Long> createdServiceIds)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ReviewAndAddServicesResult.this.render(jamonWriter, createdServiceIds);

      }

    };
  }
  public void render(final java.io.Writer jamonWriter, Collection<Long> createdServiceIds)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, createdServiceIds);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, Collection<Long> createdServiceIds)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setCreatedServiceIds(createdServiceIds);
    // The argument must be stored before this call, because the impl reads it from ImplData in its
    // constructor.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
