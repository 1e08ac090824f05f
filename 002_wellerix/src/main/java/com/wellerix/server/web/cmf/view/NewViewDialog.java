/*
 * Proxy for the new-view dialog template, whose single required argument is the element id. Each
 * render path stores the id in ImplData and has the template manager build a NewViewDialogImpl,
 * which copies the id on construction. The proxy then writes through that implementation and calls
 * reset.
 */
package com.wellerix.server.web.cmf.view;

@org.jamon.annotations.Template(
  signature="06A55C4DBAEBAD4D13C3CED7A737953F",
  requiredArguments={@org.jamon.annotations.Argument(name="id", type="String")}
)
public class NewViewDialog
  extends org.jamon.AbstractTemplateProxy
{
  public NewViewDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected NewViewDialog(String p_path)
  {
    super(p_path);
  }

  public NewViewDialog()
  {
    super("/com/wellerix/server/web/cmf/view/NewViewDialog");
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
  @SuppressWarnings("unchecked")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // This path runs when the template manager supplies the implementation class, which needs a
      // public (TemplateManager, ImplData) constructor. Checked reflection failures come back
      // wrapped in RuntimeException.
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
    return new NewViewDialogImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(final String id)
  {
    // The id is captured now, and rendering and the flush happen when renderTo is called.
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, id);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final String id)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, id);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final String id)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The id has to be set before constructImpl because the implementation reads it only in its
    // constructor.
    implData.setId(id);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private String m_id;
    /**
     * The id is stored as given, without a null check.
     */
    public void setId(String p_id)
    {
      m_id = p_id;
    }
    public String getId()
    {
      return m_id;
    }
    
  }
}
