/*
 * Concrete proxy for the home configuration page in the HomeBase chain. Its four required
 * arguments are timeControlModel, a metadata JSON URL, a title and a map of user settings. A
 * render call stores them in ImplData, has the TemplateManager build HomeConfigImpl (or a
 * requested class) from that data, renders it, and resets the proxy if the render completes.
 * makeParentRenderer exposes the same render through HomeBase.ParentRenderer, so optional
 * arguments of the parent levels can be set first.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.TimeControlModel;

@org.jamon.annotations.Template(
  signature = "F59E79396064139C9B1A3ED35E3B1002",
  requiredArguments = {
    @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"),
    @org.jamon.annotations.Argument(name="metadataJsonUrl", type="String"),
    @org.jamon.annotations.Argument(name="title", type="String"),
    @org.jamon.annotations.Argument(name="userSettings", type="Map<String,String>") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name="pageId", type="String"),
    @org.jamon.annotations.Argument(name="pageClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedSubTabText", type="String"),
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
    @org.jamon.annotations.Argument(name="minUpdateIntervalInMS", type="int"),
    @org.jamon.annotations.Argument(name="pageButtons", type="List<MenuItem>"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String") },
  inheritanceDepth = 3,
  methods = {
    @org.jamon.annotations.Method(name="bodyclass"),
    @org.jamon.annotations.Method(name="renderTitleBar"),
    @org.jamon.annotations.Method(name="pageclass"),
    @org.jamon.annotations.Method(name="title") })
public class HomeConfig
  extends HomeBase
{
  public HomeConfig(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected HomeConfig(String p_path)
  {
    super(p_path);
  }

  // The path identifies this template to Jamon.
  public HomeConfig()
  {
    super("/com/wellerix/server/web/cmf/HomeConfig");
  }

  // Adds the three page-specific required values. They carry no IsNotDefault flags because every
  // render call sets them.
  public static class ImplData extends HomeBase.ImplData {
    private String m_metadataJsonUrl;
    public void setMetadataJsonUrl(String p_metadataJsonUrl) { m_metadataJsonUrl = p_metadataJsonUrl; }
    public String getMetadataJsonUrl() { return m_metadataJsonUrl; }
    private String m_title;
    public void setTitle(String p_title) { m_title = p_title; }
    public String getTitle() { return m_title; }
    private java.util.Map<String,String> m_userSettings;
    public void setUserSettings(java.util.Map<String,String> p_userSettings) { m_userSettings = p_userSettings; }
    public java.util.Map<String,String> getUserSettings() { return m_userSettings; }
  }

  public interface Intf
    extends HomeBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Returning this subclass makes the casts in getImplData at this level and in HomeBase succeed.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Reflective construction for a requested implementation class. It needs a public
  // (TemplateManager, ImplData) constructor; checked exceptions are wrapped in RuntimeException
  // and runtime ones are rethrown as-is.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    // The usual implementation; it receives the same ImplData the proxy has been filling.
    return new HomeConfigImpl(getTemplateManager(), getImplData());
  }

  // Defers all work until renderTo. The four arguments are captured now, but optional arguments
  // are read from the proxy only at render time.
  public org.jamon.Renderer makeRenderer(
    final TimeControlModel timeControlModel,
    final String metadataJsonUrl,
    final String title,
    final java.util.Map<String,String> userSettings)
  {
    return new org.jamon.AbstractRenderer()
    {

      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HomeConfig.this.render(jamonWriter,timeControlModel,metadataJsonUrl,title,userSettings);
      }

    };
  }

  // Flushes after writing; use renderNoFlush when output continues into an enclosing page.
  public void render(
    java.io.Writer jamonWriter,
    TimeControlModel timeControlModel,
    String metadataJsonUrl,
    String title,
    java.util.Map<String,String> userSettings)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,timeControlModel,metadataJsonUrl,title,userSettings);
    jamonWriter.flush();
  }

  public void renderNoFlush(
    java.io.Writer jamonWriter,
    TimeControlModel timeControlModel,
    String metadataJsonUrl,
    String title,
    java.util.Map<String,String> userSettings)
    throws java.io.IOException
  {
    // All four required values must be stored before constructImpl, since the implementation reads
    // ImplData while it is being constructed.
    ImplData implData = getImplData();
    implData.setTimeControlModel(timeControlModel);
    implData.setMetadataJsonUrl(metadataJsonUrl);
    implData.setTitle(title);
    implData.setUserSettings(userSettings);
    HomeConfig.Intf instance = (HomeConfig.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after a render that does not throw, so an IOException leaves the arguments on the
    // proxy.
    reset();
  }

  // The three page-specific arguments are captured here, while timeControlModel arrives later
  // through HomeBase's renderChild.
  public HomeBase.ParentRenderer makeParentRenderer(
    final String metadataJsonUrl,
    final String title,
    final java.util.Map<String,String> userSettings)
  {
    return new HomeBase.ParentRenderer()
    {
        protected void renderChild(
          java.io.Writer jamonWriter,
          TimeControlModel timeControlModel)
          throws java.io.IOException
        {
          HomeConfig.this.renderNoFlush(jamonWriter,timeControlModel,metadataJsonUrl,title,userSettings);
        }
      };
  }

}
