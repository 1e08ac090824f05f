/*
 * Lets callers render the combined search panel template, which has three required arguments:
 * footnote, showParent and hasAdminAuthority. renderNoFlush copies them into ImplData, asks the
 * template manager for the implementation, which reads them in its constructor, writes the markup
 * and then resets the proxy. render adds a flush, and makeRenderer delays the whole call until
 * renderTo runs.
 */
package com.wellerix.server.web.cmf.reports.diskUsage.include;

/**
 * include file search html.
 */
@org.jamon.annotations.Template(signature="C8A1A04CD1535F6CC43F7F9B1B68742D", requiredArguments = { @org.jamon.annotations.Argument(name = "footnote", type = "String"),  @org.jamon.annotations.Argument(name = "showParent", type = "boolean"),  @org.jamon.annotations.Argument(name = "hasAdminAuthority", type = "boolean")})
public class FileSearchFilterAndResults
  extends org.jamon.AbstractTemplateProxy
{
  public FileSearchFilterAndResults(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected FileSearchFilterAndResults(java.lang.String p_path)
  {
    super(p_path);
  }

  public FileSearchFilterAndResults()
  {
    super("/com/wellerix/server/web/cmf/reports/diskUsage/include/FileSearchFilterAndResults");
  }

  // Holds the arguments for a single render. There are no not-default flags because all three
  // arguments are required, and renderNoFlush sets each one before the implementation is built.
  // Unset booleans would read false.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
      private String m_footnote;

      public void setFootnote(String p_footnote)
      {
        m_footnote = p_footnote;
      }
      public String getFootnote()
      {
        return m_footnote;
      }

      private boolean m_showParent;

      public void setShowParent(boolean p_showParent)
      {
        m_showParent = p_showParent;
      }
      public boolean getShowParent()
      {
        return m_showParent;
      }

      private boolean m_hasAdminAuthority;

      public void setHasAdminAuthority(boolean p_hasAdminAuthority)
      {
        m_hasAdminAuthority = p_hasAdminAuthority;
      }
      public boolean getHasAdminAuthority()
      {
        return m_hasAdminAuthority;
      }
      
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

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
      try
      {
        // The chosen class needs a public (TemplateManager, ImplData) constructor. Checked
        // reflection errors become RuntimeException, and unchecked ones pass through.
        return p_class.getConstructor(new Class<?>[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new FileSearchFilterAndResultsImpl(getTemplateManager(), getImplData());
  }

  // The arguments are captured in the returned Renderer, so nothing is written until renderTo is
  // called with a Writer.
  public org.jamon.Renderer makeRenderer(
    final String footnote, final boolean showParent, final boolean hasAdminAuthority
  )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter
        , footnote, showParent, hasAdminAuthority
        );
      }
    };
  }

  public void render(java.io.Writer jamonWriter
    , final String footnote, final boolean showParent, final boolean hasAdminAuthority
  )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter
    , footnote, showParent, hasAdminAuthority
    );
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter
    , final String footnote, final boolean showParent, final boolean hasAdminAuthority
  )
    throws java.io.IOException
  {
    // The setters must run before constructImpl, because the implementation copies the values into
    // final fields in its constructor; values set later would not reach this render.
    ImplData impl = getImplData();
    impl.setFootnote(footnote);
    impl.setShowParent(showParent);
    impl.setHasAdminAuthority(hasAdminAuthority);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments once the markup is written, so the next render starts from the
    // values passed to it.
    reset();
  }
}
