/*
 * Renders a settings page from a metadata JSON URL and a map of user settings. Callers may set the
 * update message, the required authorities and the filter and change-reason switches through
 * chained setters, and all of these write into one ImplData object. render or renderNoFlush then
 * adds the two required arguments to that object and has the TemplateManager build the
 * implementation, which reads everything from it and writes the page. render flushes the writer
 * afterwards and renderNoFlush does not; makeRenderer and makeParentRenderer wrap the same call so
 * it can run later.
 */
package com.wellerix.server.web.cmf;

import java.util.Map;

// BEGIN TEMPLATE DECLARATION
@org.jamon.annotations.Template(
  signature="4A12C564A4937DE52632140CF509BC85",
  inheritanceDepth=3,
  requiredArguments={@org.jamon.annotations.Argument(name="metadataJsonUrl", type="String"), @org.jamon.annotations.Argument(name="userSettings", type="Map<String,String>")},
  optionalArguments={@org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String"), @org.jamon.annotations.Argument(name="defaultUpdateMessage", type="String"), @org.jamon.annotations.Argument(name="requiredAuthorities", type="Set<String>"), @org.jamon.annotations.Argument(name="showFilters", type="boolean"), @org.jamon.annotations.Argument(name="showChangeReason", type="boolean")},
  methods={@org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="title")})
// END TEMPLATE DECLARATION

public class GenericConfig2
  extends SettingsBase
{
  protected String defaultUpdateMessage;
  protected java.util.Set<String> requiredAuthorities;
  protected boolean showFilters;
  protected boolean showChangeReason;

  // Binds the proxy to the given TemplateManager, which later constructs the implementation in
  // renderNoFlush.
  public  GenericConfig2(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected GenericConfig2(String p_path)
  {
    super(p_path);
  }

  public  GenericConfig2()
  {
    super("/com/cloudera/server/web/cmf/GenericConfig2");
  }

  // Holds every argument for one render. Required arguments have plain setters, while each
  // optional one also records an __IsNotDefault flag that GenericConfig2Impl reads to decide
  // whether to apply its default.
  public static class ImplData
    extends SettingsBase.ImplData
  {

    public void setMetadataJsonUrl(String p_metadataJsonUrl)
    {
      m_metadataJsonUrl = p_metadataJsonUrl;
    }
      private String m_metadataJsonUrl;
    public String getMetadataJsonUrl()
    {
      return m_metadataJsonUrl;
    }

    public void setUserSettings(Map<String,String> p_userSettings)
    {
      m_userSettings = p_userSettings;
    }
      private Map<String,String> m_userSettings;
    public Map<String,String> getUserSettings()
    {
      return m_userSettings;
    }

    /**
     * The flag is set even when the value is null, so an explicit setDefaultUpdateMessage(null)
     * stays null instead of being replaced by the localized default.
     */
    public void setDefaultUpdateMessage(String p_defaultUpdateMessage)
    {
      m_defaultUpdateMessage = p_defaultUpdateMessage;
      m_defaultUpdateMessage__IsNotDefault = true;
    }
    public String getDefaultUpdateMessage()
    {
      return m_defaultUpdateMessage;
    }
    private String m_defaultUpdateMessage;
    public boolean getDefaultUpdateMessage__IsNotDefault()
    {
      return m_defaultUpdateMessage__IsNotDefault;
    }
    private boolean m_defaultUpdateMessage__IsNotDefault;

    public void setRequiredAuthorities(java.util.Set<String> p_requiredAuthorities)
    {
      m_requiredAuthorities = p_requiredAuthorities;
      m_requiredAuthorities__IsNotDefault = true;
    }
    public java.util.Set<String> getRequiredAuthorities()
    {
      return m_requiredAuthorities;
    }
    private java.util.Set<String> m_requiredAuthorities;
    public boolean getRequiredAuthorities__IsNotDefault()
    {
      return m_requiredAuthorities__IsNotDefault;
    }
    private boolean m_requiredAuthorities__IsNotDefault;

    /**
     * False is also the field's initial value, so only the flag tells GenericConfig2Impl that a
     * caller asked for false: left unset the result is true, while setShowFilters(false) gives
     * false.
     */
    public void setShowFilters(boolean p_showFilters)
    {
      m_showFilters = p_showFilters;
      m_showFilters__IsNotDefault = true;
    }
    public boolean getShowFilters()
    {
      return m_showFilters;
    }
    private boolean m_showFilters;
    public boolean getShowFilters__IsNotDefault()
    {
      return m_showFilters__IsNotDefault;
    }
    private boolean m_showFilters__IsNotDefault;

    public void setShowChangeReason(boolean p_showChangeReason)
    {
      m_showChangeReason = p_showChangeReason;
      m_showChangeReason__IsNotDefault = true;
    }
    public boolean getShowChangeReason()
    {
      return m_showChangeReason;
    }
    private boolean m_showChangeReason;
    public boolean getShowChangeReason__IsNotDefault()
    {
      return m_showChangeReason__IsNotDefault;
    }
    private boolean m_showChangeReason__IsNotDefault;


    public ImplData() { }
  }
  public interface Intf
    extends SettingsBase.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Supplies this template's ImplData subtype; the cast in getImplData succeeds only if the stored
  // object is of this type.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  // Each fluent setter writes into the shared ImplData and returns this, so calls can be chained
  // before render; the values are read when renderNoFlush constructs the implementation.
  public final GenericConfig2 setDefaultUpdateMessage(String p_defaultUpdateMessage)
  {
    getImplData().setDefaultUpdateMessage(p_defaultUpdateMessage);
    return this;
  }

  public final GenericConfig2 setRequiredAuthorities(java.util.Set<String> p_requiredAuthorities)
  {
    getImplData().setRequiredAuthorities(p_requiredAuthorities);
    return this;
  }

  public final GenericConfig2 setShowFilters(boolean p_showFilters)
  {
    getImplData().setShowFilters(p_showFilters);
    return this;
  }

  public final GenericConfig2 setShowChangeReason(boolean p_showChangeReason)
  {
    getImplData().setShowChangeReason(p_showChangeReason);
    return this;
  }

  // Reflectively calls the requested class's (TemplateManager, ImplData) constructor, which
  // GenericConfig2Impl provides. Unchecked exceptions pass through unchanged, while checked ones
  // such as NoSuchMethodException are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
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
    return new GenericConfig2Impl(getTemplateManager(), getImplData());
  }


  // Captures the required arguments so rendering can happen later; each renderTo goes through
  // render and therefore flushes the writer.
  public org.jamon.Renderer makeRenderer(final String metadataJsonUrl, final Map<String,String> userSettings)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        GenericConfig2.this.render(jamonWriter, metadataJsonUrl, userSettings);
      }
    };
  }


  public void render(final java.io.Writer jamonWriter, final String metadataJsonUrl, final Map<String,String> userSettings)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, metadataJsonUrl, userSettings);
    jamonWriter.flush();
  }


  // Required arguments must be stored before the implementation is constructed, because
  // GenericConfig2Impl's constructor copies them out of ImplData; reset() runs only if rendering
  // returns without throwing.
  public void renderNoFlush(final java.io.Writer jamonWriter, final String metadataJsonUrl, final Map<String,String> userSettings)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setMetadataJsonUrl(metadataJsonUrl);
    implData.setUserSettings(userSettings);
    Intf instance = ((Intf) getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Lets SettingsBase render this template as its child: renderChild writes this template's output
  // without flushing and leaves the flush to whatever drives the outer render.
  public SettingsBase.ParentRenderer makeParentRenderer(final String metadataJsonUrl, final Map<String,String> userSettings)
  {
    return new SettingsBase.ParentRenderer() {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        GenericConfig2.this.renderNoFlush(jamonWriter, metadataJsonUrl, userSettings);
      }
    };
  }

}
