/*
 * Jamon proxy for the generic tab strip that other templates reuse. Callers set the optional tab
 * paths, selected path type and service through the chainable setters. They then pass the required
 * title and tab-label map to render, renderNoFlush or makeRenderer. Rendering copies the required
 * values into the same ImplData, has the template manager build an implementation from it, writes,
 * and resets, so each set of arguments serves one render.
 */
package com.wellerix.server.web.cmf.include.tabs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;

@org.jamon.annotations.Template(
  signature = "EB526F78CBA2B828086842262ABFB04F",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "title", type = "String"),
    @org.jamon.annotations.Argument(name = "tabsMap", type = "ImmutableMap<CmfPath.Type,String>")},
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "mapToPaths", type = "ImmutableMap<CmfPath.Type,String>"),
    @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type"),
    @org.jamon.annotations.Argument(name = "service", type = "DbService")})
public class Tabs
  extends org.jamon.AbstractTemplateProxy
{
  protected com.google.common.collect.ImmutableMap<CmfPath.Type,java.lang.String> mapToPaths;
  protected CmfPath.Type selectedPathType;
  protected DbService service;
  
  public Tabs(final org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }

  public Tabs()
  {
    super("/com/wellerix/server/web/cmf/include/tabs/Tabs");
  }

  
  // Carries all five arguments to the implementation. Title and tabsMap have no IsNotDefault flag
  // because renderNoFlush always sets them, while each optional argument records whether it was
  // set, so defaults are applied only to the unset ones.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    
    public void setTitle(java.lang.String p_title)
    {
      m_title = p_title;
    }
    private java.lang.String m_title;
    public java.lang.String getTitle() { return m_title; }
    
    
    public void setTabsMap(com.google.common.collect.ImmutableMap<CmfPath.Type,java.lang.String> p_tabsMap)
    {
      m_tabsMap = p_tabsMap;
    }
    private com.google.common.collect.ImmutableMap<CmfPath.Type,java.lang.String> m_tabsMap;
    public com.google.common.collect.ImmutableMap<CmfPath.Type,java.lang.String> getTabsMap() { return m_tabsMap; }
    
    
    /**
     * The flag is raised even for a null map, so passing null overrides the default map.
     */
    public void setMapToPaths(com.google.common.collect.ImmutableMap<CmfPath.Type,java.lang.String> p_mapToPaths)
    {
      m_mapToPaths = p_mapToPaths;
      m_mapToPaths__IsNotDefault = true;
    }
    private com.google.common.collect.ImmutableMap<CmfPath.Type,java.lang.String> m_mapToPaths;
    public com.google.common.collect.ImmutableMap<CmfPath.Type,java.lang.String> getMapToPaths() { return m_mapToPaths; }
    private boolean m_mapToPaths__IsNotDefault;
    public boolean getMapToPaths__IsNotDefault() { return m_mapToPaths__IsNotDefault; }
    
    
    public void setSelectedPathType(CmfPath.Type p_selectedPathType)
    {
      m_selectedPathType = p_selectedPathType;
      m_selectedPathType__IsNotDefault = true;
    }
    private CmfPath.Type m_selectedPathType;
    public CmfPath.Type getSelectedPathType() { return m_selectedPathType; }
    private boolean m_selectedPathType__IsNotDefault;
    public boolean getSelectedPathType__IsNotDefault() { return m_selectedPathType__IsNotDefault; }
    
    
    /**
     * Setting null explicitly still marks the service as set; the default is null too, so the
     * outcome is the same.
     */
    public void setService(DbService p_service)
    {
      m_service = p_service;
      m_service__IsNotDefault = true;
    }
    private DbService m_service;
    public DbService getService() { return m_service; }
    private boolean m_service__IsNotDefault;
    public boolean getService__IsNotDefault() { return m_service__IsNotDefault; }
    
  }
  
  
  protected interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  
  @Override
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  
  
  @Override
  public ImplData getImplData()
  {
    return ((ImplData) super.getImplData());
  }
  
  
  
  // Call before rendering; the value sits in ImplData until renderNoFlush resets the proxy.
  public final Tabs setMapToPaths(final com.google.common.collect.ImmutableMap<CmfPath.Type,java.lang.String> p_mapToPaths)
  {
    getImplData().setMapToPaths(p_mapToPaths);
    return this;
  }
  
  
  public final Tabs setSelectedPathType(final CmfPath.Type p_selectedPathType)
  {
    getImplData().setSelectedPathType(p_selectedPathType);
    return this;
  }
  
  
  public final Tabs setService(final DbService p_service)
  {
    getImplData().setService(p_service);
    return this;
  }
  
  
  
  
  // Reflective construction needs a public constructor taking a TemplateManager and this ImplData;
  // checked exceptions, such as a missing constructor, come back wrapped in RuntimeException, and
  // unchecked ones come back unchanged.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  // Direct construction path, always producing TabsImpl.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new TabsImpl(getTemplateManager(), getImplData());
  }
  
  
  
  // Only title and tabsMap are captured; optional arguments are read from ImplData when renderTo
  // runs, so setters called between makeRenderer and renderTo still take effect.
  public org.jamon.Renderer makeRenderer(final java.lang.String title, final com.google.common.collect.ImmutableMap<CmfPath.Type,java.lang.String> tabsMap)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Tabs.this.render(jamonWriter, title, tabsMap);
      }
    };
  }
  
  
  // Same as renderNoFlush followed by a flush of the Writer.
  public void render(final java.io.Writer jamonWriter, final java.lang.String title, final com.google.common.collect.ImmutableMap<CmfPath.Type,java.lang.String> tabsMap)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, title, tabsMap);
    jamonWriter.flush();
  }
  
  // The required arguments are stored before the implementation is built, since its constructor
  // reads every value from ImplData.
  public void renderNoFlush(final java.io.Writer jamonWriter, final java.lang.String title, final com.google.common.collect.ImmutableMap<CmfPath.Type,java.lang.String> tabsMap)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setTitle(title);
    implData.setTabsMap(tabsMap);
    Tabs.Intf instance = (Tabs.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
}
