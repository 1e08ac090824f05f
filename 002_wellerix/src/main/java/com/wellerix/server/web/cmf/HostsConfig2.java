/*
 * Jamon proxy for the hosts configuration page. It takes a metadata JSON URL and a map of user
 * settings as required arguments, plus an optional set of required authorities. The required
 * values are passed to render, renderNoFlush, makeRenderer or makeParentRenderer, while the
 * optional set must be stored through setRequiredAuthorities before rendering. renderNoFlush
 * writes both required values into the ImplData, has the TemplateManager build the Impl
 * (HostsConfig2Impl through constructImpl), renders it and then resets. The remaining optional
 * arguments come from HostsBase.
 */
package com.wellerix.server.web.cmf;

@org.jamon.annotations.Template(
  signature = "E2B2EE20855195BE5A63B03B953D475D"
  , requiredArguments={
    @org.jamon.annotations.Argument(name = "metadataJsonUrl", type = "String"), 
    @org.jamon.annotations.Argument(name = "userSettings", type = "Map<String,String>")}
  , optionalArguments={
    @org.jamon.annotations.Argument(name = "pageId", type = "String"), 
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"), 
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"), 
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"), 
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), 
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"), 
    @org.jamon.annotations.Argument(name = "requiredAuthorities", type = "Set<String>")}
  , methods={
    @org.jamon.annotations.Method(name = "bodyclass"), 
    @org.jamon.annotations.Method(name = "renderTitleBar"), 
    @org.jamon.annotations.Method(name = "pageclass"), 
    @org.jamon.annotations.Method(name = "title")}
  , inheritanceDepth=3
)
public class HostsConfig2
  extends com.wellerix.server.web.cmf.HostsBase
{
  protected java.util.Set<String> requiredAuthorities;

  public HostsConfig2(org.jamon.TemplateManager p_manager)
  { super(p_manager); }

  protected HostsConfig2(String p_path)
  { super(p_path); }

  public HostsConfig2()
  { super("/com/cloudera/server/web/cmf/HostsConfig2"); }

  // Required arguments have plain setters, while the optional requiredAuthorities also keeps a
  // flag recording whether it was set.
  public static class ImplData
    extends com.wellerix.server.web.cmf.HostsBase.ImplData
  {
    private java.lang.String m_metadataJsonUrl;
    public void setMetadataJsonUrl(java.lang.String p_metadataJsonUrl)
    {
      m_metadataJsonUrl = p_metadataJsonUrl;
    }
    public java.lang.String getMetadataJsonUrl()
    {
      return m_metadataJsonUrl;
    }
    private java.util.Map<String,String> m_userSettings;
    public void setUserSettings(java.util.Map<String,String> p_userSettings)
    {
      m_userSettings = p_userSettings;
    }
    public java.util.Map<String,String> getUserSettings()
    {
      return m_userSettings;
    }
    private java.util.Set<String> m_requiredAuthorities;
    /**
     * The flag is set even when the value passed is null, so the Impl can tell an explicit null
     * from an argument that was never given.
     */
    private boolean m_requiredAuthorities__IsNotDefault;
    public void setRequiredAuthorities(java.util.Set<String> p_requiredAuthorities)
    {
      m_requiredAuthorities = p_requiredAuthorities;
      m_requiredAuthorities__IsNotDefault = true;
    }
    public java.util.Set<String> getRequiredAuthorities()
    {
      return m_requiredAuthorities;
    }
    public boolean getRequiredAuthorities__IsNotDefault()
    {
      return m_requiredAuthorities__IsNotDefault;
    }
  }

  public interface Intf
    extends com.wellerix.server.web.cmf.HostsBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  { return (ImplData) super.getImplData(); }

  // Fluent setter that writes into the ImplData and returns this; it has an effect only when
  // called before the render call, since renderNoFlush builds the Impl from that ImplData.
  public final HostsConfig2 setRequiredAuthorities(final java.util.Set<String> p_requiredAuthorities)
  {
    getImplData().setRequiredAuthorities(p_requiredAuthorities);
    return this;
  }

  // Same reflective construction as the other proxies: the Impl class needs a public
  // (TemplateManager, ImplData) constructor, and checked failures are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance( new Object[] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  { return new HostsConfig2Impl(this.getTemplateManager(), getImplData()); }

  // The renderer keeps both required values, and its renderTo goes through render, so output is
  // flushed.
  public org.jamon.Renderer makeRenderer(final java.lang.String a_metadataJsonUrl, final java.util.Map<String,String> a_userSettings)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      { HostsConfig2.this.render(jamonWriter, a_metadataJsonUrl, a_userSettings); }
    };
  }

  public void render(final java.io.Writer jamonWriter, final java.lang.String a_metadataJsonUrl, final java.util.Map<String,String> a_userSettings)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, a_metadataJsonUrl, a_userSettings);
    jamonWriter.flush();
  }

  // Both required values are overwritten on every call, so each render uses only the values passed
  // to it.
  public void renderNoFlush(final java.io.Writer jamonWriter, final java.lang.String a_metadataJsonUrl, final java.util.Map<String,String> a_userSettings)
    throws java.io.IOException
  {
    ImplData p_implData = getImplData();
    p_implData.setMetadataJsonUrl(a_metadataJsonUrl);
    p_implData.setUserSettings(a_userSettings);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() is skipped if the Impl throws during rendering.
    reset();
  }

  // Lets an enclosing layout render this page as its child, using the two values kept here.
  public ParentRenderer makeParentRenderer(final java.lang.String a_metadataJsonUrl, final java.util.Map<String,String> a_userSettings)
  {
    return new ParentRenderer() {
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      { HostsConfig2.this.renderNoFlush(jamonWriter, a_metadataJsonUrl, a_userSettings); }
    };
  }

}
