/*
 * Acts as the Jamon proxy for the hosts table template. Chained setters store the eight optional
 * arguments in an ImplData. The render methods add the four required arguments and have the
 * template manager build the implementation that writes the HTML. Each optional setter also sets
 * an IsNotDefault flag, so the implementation can tell "never set" apart from an explicit false, 0
 * or null. Set optional arguments first and then render, because reset() runs after every
 * renderNoFlush.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.HostHealthAndState;

import java.util.List;
import java.util.Map;

/**
 * Declares the template's required and optional arguments by name and type. The required ones
 * match the render parameters below, and the optional ones match the chained setters.
 */
@org.jamon.annotations.Template(
  signature = "C62528755ED98B505CD3C63A0408FFFE",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "hostHealthAndState", type = "HostHealthAndState"),
    @org.jamon.annotations.Argument(name = "userSettings", type = "Map<String,String>"),
    @org.jamon.annotations.Argument(name = "allClusters", type = "List<DbCluster>"),
    @org.jamon.annotations.Argument(name = "allRoleTypes", type = "List<String>") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "showRoles", type = "boolean"),
    @org.jamon.annotations.Argument(name = "checkboxes", type = "boolean"),
    @org.jamon.annotations.Argument(name = "addLinks", type = "boolean"),
    @org.jamon.annotations.Argument(name = "columnGroup", type = "String"),
    @org.jamon.annotations.Argument(name = "filter", type = "boolean"),
    @org.jamon.annotations.Argument(name = "enablePagination", type = "boolean"),
    @org.jamon.annotations.Argument(name = "showClusterColumn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "pageLength", type = "int") })
public class HostsTable
  extends org.jamon.AbstractTemplateProxy
{
  // The implementation class must satisfy this contract; renderNoFlush writes output without
  // flushing the writer.
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  protected boolean showRoles;
  protected boolean checkboxes;
  protected boolean addLinks;
  protected String columnGroup;
  protected boolean filter;
  protected boolean enablePagination;
  protected boolean showClusterColumn;
  protected int pageLength;
  
  // Uses the given manager; the protected path constructor lets subclasses name another template
  // path, and the no-argument one uses this template's fixed path.
  public HostsTable(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  protected HostsTable(String path)
  {
    super(path);
  }
  
  public HostsTable()
  {
    super("/com/wellerix/server/web/cmf/include/HostsTable");
  }
  
  // Carries all arguments from the proxy to the implementation constructor. Required arguments
  // have plain setters. Optional ones set an IsNotDefault flag, which the implementation checks
  // before filling in a default.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setHostHealthAndState(HostHealthAndState hostHealthAndState)
    {
      m_hostHealthAndState = hostHealthAndState;
    }
    private HostHealthAndState m_hostHealthAndState;
    public HostHealthAndState getHostHealthAndState()
    {
      return m_hostHealthAndState;
    }
    
    public void setUserSettings(Map<String,String> userSettings)
    {
      m_userSettings = userSettings;
    }
    private Map<String,String> m_userSettings;
    public Map<String,String> getUserSettings()
    {
      return m_userSettings;
    }
    
    public void setAllClusters(List<DbCluster> allClusters)
    {
      m_allClusters = allClusters;
    }
    private List<DbCluster> m_allClusters;
    public List<DbCluster> getAllClusters()
    {
      return m_allClusters;
    }
    
    public void setAllRoleTypes(List<String> allRoleTypes)
    {
      m_allRoleTypes = allRoleTypes;
    }
    private List<String> m_allRoleTypes;
    public List<String> getAllRoleTypes()
    {
      return m_allRoleTypes;
    }
    
    public void setShowRoles(boolean showRoles)
    {
      m_showRoles = showRoles;
      // The flag records an explicit call even when the value passed is false; nothing in this
      // class clears it.
      m_showRoles__IsNotDefault = true;
    }
    private boolean m_showRoles;
    public boolean getShowRoles()
    {
      return m_showRoles;
    }
    private boolean m_showRoles__IsNotDefault;
    public boolean getShowRoles__IsNotDefault()
    {
      return m_showRoles__IsNotDefault;
    }
    
    public void setCheckboxes(boolean checkboxes)
    {
      m_checkboxes = checkboxes;
      m_checkboxes__IsNotDefault = true;
    }
    private boolean m_checkboxes;
    public boolean getCheckboxes()
    {
      return m_checkboxes;
    }
    private boolean m_checkboxes__IsNotDefault;
    public boolean getCheckboxes__IsNotDefault()
    {
      return m_checkboxes__IsNotDefault;
    }
    
    public void setAddLinks(boolean addLinks)
    {
      m_addLinks = addLinks;
      m_addLinks__IsNotDefault = true;
    }
    private boolean m_addLinks;
    public boolean getAddLinks()
    {
      return m_addLinks;
    }
    private boolean m_addLinks__IsNotDefault;
    public boolean getAddLinks__IsNotDefault()
    {
      return m_addLinks__IsNotDefault;
    }
    
    public void setColumnGroup(String columnGroup)
    {
      m_columnGroup = columnGroup;
      m_columnGroup__IsNotDefault = true;
    }
    private String m_columnGroup;
    public String getColumnGroup()
    {
      return m_columnGroup;
    }
    private boolean m_columnGroup__IsNotDefault;
    public boolean getColumnGroup__IsNotDefault()
    {
      return m_columnGroup__IsNotDefault;
    }
    
    public void setFilter(boolean filter)
    {
      m_filter = filter;
      m_filter__IsNotDefault = true;
    }
    private boolean m_filter;
    public boolean getFilter()
    {
      return m_filter;
    }
    private boolean m_filter__IsNotDefault;
    public boolean getFilter__IsNotDefault()
    {
      return m_filter__IsNotDefault;
    }
    
    public void setEnablePagination(boolean enablePagination)
    {
      m_enablePagination = enablePagination;
      m_enablePagination__IsNotDefault = true;
    }
    private boolean m_enablePagination;
    public boolean getEnablePagination()
    {
      return m_enablePagination;
    }
    private boolean m_enablePagination__IsNotDefault;
    public boolean getEnablePagination__IsNotDefault()
    {
      return m_enablePagination__IsNotDefault;
    }
    
    public void setShowClusterColumn(boolean showClusterColumn)
    {
      m_showClusterColumn = showClusterColumn;
      m_showClusterColumn__IsNotDefault = true;
    }
    private boolean m_showClusterColumn;
    public boolean getShowClusterColumn()
    {
      return m_showClusterColumn;
    }
    private boolean m_showClusterColumn__IsNotDefault;
    public boolean getShowClusterColumn__IsNotDefault()
    {
      return m_showClusterColumn__IsNotDefault;
    }
    
    public void setPageLength(int pageLength)
    {
      m_pageLength = pageLength;
      m_pageLength__IsNotDefault = true;
    }
    private int m_pageLength;
    public int getPageLength()
    {
      return m_pageLength;
    }
    private boolean m_pageLength__IsNotDefault;
    public boolean getPageLength__IsNotDefault()
    {
      return m_pageLength__IsNotDefault;
    }
    
  }
  // Supplies the holder the base class stores; the cast in getImplData is valid because this is
  // the type created.
  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  
  // Writes into the shared ImplData and returns this for chaining, so all optional arguments must
  // be set before the render call that consumes them.
  public final HostsTable setShowRoles(boolean showRoles)
  {
    getImplData().setShowRoles(showRoles);
    return this;
  }
  
  
  
  public final HostsTable setCheckboxes(boolean checkboxes)
  {
    getImplData().setCheckboxes(checkboxes);
    return this;
  }
  
  
  
  public final HostsTable setAddLinks(boolean addLinks)
  {
    getImplData().setAddLinks(addLinks);
    return this;
  }
  
  
  
  public final HostsTable setColumnGroup(String columnGroup)
  {
    getImplData().setColumnGroup(columnGroup);
    return this;
  }
  
  
  
  public final HostsTable setFilter(boolean filter)
  {
    getImplData().setFilter(filter);
    return this;
  }
  
  
  
  public final HostsTable setEnablePagination(boolean enablePagination)
  {
    getImplData().setEnablePagination(enablePagination);
    return this;
  }
  
  
  
  public final HostsTable setShowClusterColumn(boolean showClusterColumn)
  {
    getImplData().setShowClusterColumn(showClusterColumn);
    return this;
  }
  
  
  
  public final HostsTable setPageLength(int pageLength)
  {
    getImplData().setPageLength(pageLength);
    return this;
  }
  
  
  
  
  // Builds an implementation class by reflection, so that class needs a public constructor taking
  // a TemplateManager and this ImplData. Runtime exceptions are rethrown unchanged, and checked
  // reflection exceptions are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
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
  
  // Without a class chosen by the manager, the implementation is HostsTableImpl, given the same
  // manager and data.
  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HostsTableImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the four required arguments and delays rendering until renderTo. Each renderTo then
  // goes through render, so its output is flushed.
  public org.jamon.Renderer makeRenderer(final HostHealthAndState hostHealthAndState, final Map<String,String> userSettings, final List<DbCluster> allClusters, final List<String> allRoleTypes)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HostsTable.this.render(jamonWriter, hostHealthAndState, userSettings, allClusters, allRoleTypes);
      }
    };
  }
  // Adds a flush after renderNoFlush, so output reaches the underlying writer once the template is
  // written.
  public void render(final java.io.Writer jamonWriter, final HostHealthAndState hostHealthAndState, final Map<String,String> userSettings, final List<DbCluster> allClusters, final List<String> allRoleTypes)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, hostHealthAndState, userSettings, allClusters, allRoleTypes);
    jamonWriter.flush();
  }
  
  // Stores the required arguments in the same ImplData as the optional ones, then asks the manager
  // to build the implementation for this proxy and render it. reset() runs only if rendering
  // returns without throwing.
  public void renderNoFlush(final java.io.Writer jamonWriter, final HostHealthAndState hostHealthAndState, final Map<String,String> userSettings, final List<DbCluster> allClusters, final List<String> allRoleTypes)
    throws java.io.IOException
  {
    ImplData jamonImplData = getImplData();
    jamonImplData.setHostHealthAndState(hostHealthAndState);
    jamonImplData.setUserSettings(userSettings);
    jamonImplData.setAllClusters(allClusters);
    jamonImplData.setAllRoleTypes(allRoleTypes);
    Intf instance;
    org.jamon.TemplateManager t_mgr = getTemplateManager();
    instance = (Intf) t_mgr.constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
