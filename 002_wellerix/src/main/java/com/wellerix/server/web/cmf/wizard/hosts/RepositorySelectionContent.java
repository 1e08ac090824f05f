/*
 * Proxy that renders the repository-selection content through a Jamon TemplateManager. A caller
 * may call setTitle first, then calls render or renderNoFlush with the two required values. Those
 * values are stored in the ImplData this proxy holds. The manager builds the implementation from
 * this proxy, and that object reads the ImplData and writes the markup. ImplData is the only state
 * shared by setTitle, renderNoFlush and the implementation constructor, so a title must be set
 * before rendering to take effect. reset() runs only after the write returns; if the write throws,
 * it is skipped.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

@org.jamon.annotations.Template(
  signature="8DA89FE64099E1D03AC7485412E74351",
  requiredArguments={ @org.jamon.annotations.Argument(name="disabledCdhVersion", type="long"), @org.jamon.annotations.Argument(name="hasKeyTrusteeFeature", type="boolean") },
  optionalArguments={ @org.jamon.annotations.Argument(name="title", type="String") }
)
public class RepositorySelectionContent
  extends org.jamon.AbstractTemplateProxy
{
  
  
  // Nested templates and the implementation object are built through the supplied manager.
  public RepositorySelectionContent(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RepositorySelectionContent(String p_path)
  {
    super(p_path);
  }
  
  // The fixed path identifies this template to the manager.
  public RepositorySelectionContent()
  {
    super("/com/wellerix/server/web/cmf/wizard/hosts/RepositorySelectionContent");
  }
  
  // Holds the arguments from the moment they are set until the implementation constructor copies
  // them.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    private long m_disabledCdhVersion;
    
    public void setDisabledCdhVersion(long disabledCdhVersion)
    {
      m_disabledCdhVersion = disabledCdhVersion;
    }
    
    public long getDisabledCdhVersion()
    {
      return m_disabledCdhVersion;
    }
    
    private boolean m_hasKeyTrusteeFeature;
    
    public void setHasKeyTrusteeFeature(boolean hasKeyTrusteeFeature)
    {
      m_hasKeyTrusteeFeature = hasKeyTrusteeFeature;
    }
    
    public boolean getHasKeyTrusteeFeature()
    {
      return m_hasKeyTrusteeFeature;
    }
    
    private String m_title;
    /**
     * Becomes true on any setTitle call, even setTitle(null). The implementation checks this flag,
     * not the value, so setTitle(null) keeps a null title instead of the default.
     */
    private boolean m_title__IsNotDefault;
    
    public void setTitle(String title)
    {
      m_title = title;
      m_title__IsNotDefault = true;
    }
    
    public String getTitle()
    {
      return m_title;
    }
    
    public boolean getTitle__IsNotDefault()
    {
      return m_title__IsNotDefault;
    }
    
  }
  
  // Contract the implementation object must meet, because renderNoFlush casts the constructed
  // object to it.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  
  // Optional template argument with setter method
  protected String title;
  // Returns this for chaining, for example new
  // RepositorySelectionContent(m).setTitle("X").render(w, 5L, true).
  public final RepositorySelectionContent setTitle(String p_title)
  {
    getImplData().setTitle(p_title);
    return this;
  }
  
  // Supplies the subclass ImplData so that the cast in getImplData succeeds.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new RepositorySelectionContent.ImplData();
  }
  
  @Override
  public RepositorySelectionContent.ImplData getImplData()
  {
    return (RepositorySelectionContent.ImplData) super.getImplData();
  }
  
  
  
  // Looks up a public constructor taking (TemplateManager, ImplData) on the given class. Runtime
  // exceptions pass through unchanged; checked ones, such as a missing constructor, are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, RepositorySelectionContent.ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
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
    return new RepositorySelectionContentImpl(getTemplateManager(), getImplData());
  }
  
  // Captures both values; nothing is written until renderTo is called, and each call renders again
  // with the same values.
  public org.jamon.Renderer makeRenderer(final long disabledCdhVersion, final boolean hasKeyTrusteeFeature)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, disabledCdhVersion, hasKeyTrusteeFeature);
      }
    };
  }
  // Same as renderNoFlush followed by a flush of the writer.
  public void render(java.io.Writer jamonWriter, long disabledCdhVersion, boolean hasKeyTrusteeFeature)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, disabledCdhVersion, hasKeyTrusteeFeature);
    jamonWriter.flush();
  }
  public void renderNoFlush(java.io.Writer jamonWriter, long disabledCdhVersion, boolean hasKeyTrusteeFeature)
    throws java.io.IOException
  {
    RepositorySelectionContent.ImplData implData = getImplData();
    implData.setDisabledCdhVersion(disabledCdhVersion);
    implData.setHasKeyTrusteeFeature(hasKeyTrusteeFeature);
    // The manager decides which implementation is built from this proxy's current ImplData.
    RepositorySelectionContent.Intf instance = (RepositorySelectionContent.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  
}
