/*
 * Lets callers render the search results template, which has required footnote and
 * hasAdminAuthority arguments and an optional showParent flag. showParent is set through
 * setShowParent before rendering, and the required values go to render, renderNoFlush or
 * makeRenderer. renderNoFlush stores the required values in ImplData, has the template manager
 * build the implementation, writes the markup and resets the proxy. Because of that reset,
 * setShowParent applies to one render only and must be repeated for the next.
 */
package com.wellerix.server.web.cmf.reports.diskUsage.include;

@org.jamon.annotations.Template(signature="36CE464FA22681DB6C5E91CE2051CA20", requiredArguments = { @org.jamon.annotations.Argument(name = "footnote", type = "String"),  @org.jamon.annotations.Argument(name = "hasAdminAuthority", type = "boolean")}, optionalArguments = { @org.jamon.annotations.Argument(name = "showParent", type = "boolean")})
public class FileSearchResults
  extends org.jamon.AbstractTemplateProxy
{
  public FileSearchResults(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected FileSearchResults(java.lang.String p_path)
  {
    super(p_path);
  }

  public FileSearchResults()
  {
    super("/com/wellerix/server/web/cmf/reports/diskUsage/include/FileSearchResults");
  }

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

      private boolean m_hasAdminAuthority;

      public void setHasAdminAuthority(boolean p_hasAdminAuthority)
      {
        m_hasAdminAuthority = p_hasAdminAuthority;
      }
      public boolean getHasAdminAuthority()
      {
        return m_hasAdminAuthority;
      }

      /**
       * The setter also sets a companion flag, so an explicit false can be told apart from a value
       * never given; the boolean alone reads false in both cases.
       */
      private boolean m_showParent;

      public void setShowParent(boolean p_showParent)
      {
        m_showParent = p_showParent;
        m_showParent__IsNotDefault = true;
      }
      public boolean getShowParent()
      {
        return m_showParent;
      }
      private boolean m_showParent__IsNotDefault;
      public boolean getShowParent__IsNotDefault()
      {
        return m_showParent__IsNotDefault;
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



  protected boolean showParent;
  
  // Returns this for chaining, as in proxy.setShowParent(true).renderNoFlush(writer, footnote,
  // admin).
  public final FileSearchResults setShowParent(boolean p_showParent)
  {
    getImplData().setShowParent(p_showParent);
    return this;
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
      try
      {
        // The chosen class needs a public (TemplateManager, ImplData) constructor. Checked
        // reflection exceptions are wrapped in RuntimeException, and unchecked ones are rethrown.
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
    return new FileSearchResultsImpl(getTemplateManager(), getImplData());
  }

  // Captures only the required arguments. showParent has to be on the proxy already, because the
  // delayed render uses whatever ImplData holds when renderTo runs.
  public org.jamon.Renderer makeRenderer(
    final String footnote, final boolean hasAdminAuthority
  )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter
        , footnote, hasAdminAuthority
        );
      }
    };
  }

  public void render(java.io.Writer jamonWriter
    , final String footnote, final boolean hasAdminAuthority
  )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter
    , footnote, hasAdminAuthority
    );
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter
    , final String footnote, final boolean hasAdminAuthority
  )
    throws java.io.IOException
  {
    ImplData impl = getImplData();
    impl.setFootnote(footnote);
    impl.setHasAdminAuthority(hasAdminAuthority);
    // Built after the required arguments are stored, so the implementation sees them together with
    // any showParent set earlier.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
