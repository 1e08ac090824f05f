/*
 * Proxy for a Jamon template that extends WizardBase and takes nine required arguments.
 * renderNoFlush copies them into ImplData, has the TemplateManager construct the implementation
 * from this proxy, renders it into the writer, then resets. makeRenderer defers a flushing render.
 * makeParentRenderer lets WizardBase drive the output and call back into this template for its own
 * part. The optional arguments loggedIn and selectedAppTab, declared in the annotation, are not
 * parameters of any render method shown here.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Wizard to add existing hosts.
 * 
 */

@Template(
    signature = "D85B38469FDED3885665F37783E1461E",
    inheritanceDepth = 3,
requiredArguments = {
@Argument(
      name = "cluster",
      type = "DbCluster"),
@Argument(
      name = "mode",
      type = "Mode"),
@Argument(
      name = "hostHealthAndState",
      type = "HostHealthAndState"),
@Argument(
      name = "userSettings",
      type = "Map<String,String>"),
@Argument(
      name = "allClusters",
      type = "List<DbCluster>"),
@Argument(
      name = "allRoleTypes",
      type = "List<String>"),
@Argument(
      name = "numExistingHosts",
      type = "int"),
@Argument(
      name = "usingParcels",
      type = "boolean"),
@Argument(
      name = "cmHostManaged",
      type = "boolean")},
optionalArguments = {
@Argument(
      name = "loggedIn",
      type = "boolean"),
@Argument(
      name = "selectedAppTab",
      type = "String")},
methods = {
@Method(
      name = "renderBottomButtons")
,
@Method(
      name = "wizardHelpBoilerplate")
,
@Method(
      name = "renderProgress")
,
@Method(
      name = "renderBackButton")
,
@Method(
      name = "title")
,
@Method(
      name = "renderPagination",
      requiredArguments = {
      @Argument(
      name = "pageCount",
      type = "int")})
,
@Method(
      name = "renderSpinner")
,
@Method(
      name = "renderFakePagination2",
      requiredArguments = {
      @Argument(
      name = "currentIndex",
      type = "int"),
      @Argument(
      name = "totalPageCount",
      type = "int")})
,
@Method(
      name = "renderWizardButtons",
      requiredArguments = {
      @Argument(
      name = "pageCount",
      type = "int")})
,
@Method(
      name = "bodyclass")
,
@Method(
      name = "renderReview")
}

)
public class AddHostsWizardExistingHosts 
  extends WizardBase
{
  
  // Adds nine fields to the parent's data. renderNoFlush fills every one of them before the
  // implementation is constructed, and the implementation reads them from this object.
  public static class ImplData 
    extends WizardBase.ImplData
  {
    
    private DbCluster m_cluster;
    public void setCluster(DbCluster p_cluster)
    {
      m_cluster = p_cluster; 
    }
    public DbCluster getCluster() { return m_cluster; }
    
    /**
     * The annotation names the type "Mode", but the field uses the enum nested in
     * AddHostsWizardControllerBase.
     */
    private AddHostsWizardControllerBase.Mode m_mode;
    public void setMode(AddHostsWizardControllerBase.Mode p_mode)
    {
      m_mode = p_mode; 
    }
    public AddHostsWizardControllerBase.Mode getMode() { return m_mode; }
    
    private HostHealthAndState m_hostHealthAndState;
    public void setHostHealthAndState(HostHealthAndState p_hostHealthAndState)
    {
      m_hostHealthAndState = p_hostHealthAndState; 
    }
    public HostHealthAndState getHostHealthAndState() { return m_hostHealthAndState; }
    
    /**
     * The setter keeps the caller's map reference itself, so later changes by the caller are
     * visible here.
     */
    private Map<String,String> m_userSettings;
    public void setUserSettings(Map<String,String> p_userSettings)
    {
      m_userSettings = p_userSettings; 
    }
    public Map<String,String> getUserSettings() { return m_userSettings; }
    
    private List<DbCluster> m_allClusters;
    public void setAllClusters(List<DbCluster> p_allClusters)
    {
      m_allClusters = p_allClusters; 
    }
    public List<DbCluster> getAllClusters() { return m_allClusters; }
    
    private List<String> m_allRoleTypes;
    public void setAllRoleTypes(List<String> p_allRoleTypes)
    {
      m_allRoleTypes = p_allRoleTypes; 
    }
    public List<String> getAllRoleTypes() { return m_allRoleTypes; }
    
    /**
     * Stored as given, with no range check; zero or a negative value passes straight through.
     */
    private int m_numExistingHosts;
    public void setNumExistingHosts(int p_numExistingHosts)
    {
      m_numExistingHosts = p_numExistingHosts; 
    }
    public int getNumExistingHosts() { return m_numExistingHosts; }
    
    private boolean m_usingParcels;
    public void setUsingParcels(boolean p_usingParcels)
    {
      m_usingParcels = p_usingParcels; 
    }
    public boolean getUsingParcels() { return m_usingParcels; }
    
    private boolean m_cmHostManaged;
    public void setCmHostManaged(boolean p_cmHostManaged)
    {
      m_cmHostManaged = p_cmHostManaged; 
    }
    public boolean getCmHostManaged() { return m_cmHostManaged; }
  }
  
  public AddHostsWizardExistingHosts(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass supply its own template path.
  protected AddHostsWizardExistingHosts(String p_path)
  {
    super(p_path);
  }
  
  // With no manager given, the template is identified by this fixed path.
  public AddHostsWizardExistingHosts()
  {
    super("/com/wellerix/server/web/cmf/AddHostsWizardExistingHosts");
  }
  
  public interface Intf 
    extends WizardBase.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws IOException;
    
  }
  
  // The cast in getImplData below relies on this method creating exactly this ImplData subtype.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() 
  {
    return new AddHostsWizardExistingHosts.ImplData();
  }
  public AddHostsWizardExistingHosts.ImplData getImplData() 
  {
    return (AddHostsWizardExistingHosts.ImplData) super.getImplData();
  }
  
  // The class must expose a public (TemplateManager, ImplData) constructor. Checked reflection
  // failures are wrapped in RuntimeException, and runtime exceptions pass through unchanged.
  @SuppressWarnings("unchecked")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) 
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl) p_class.getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
          AddHostsWizardExistingHosts.ImplData.class}).newInstance(getTemplateManager(), getImplData());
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
    return new com.wellerix.server.web.cmf.AddHostsWizardExistingHostsImpl(getTemplateManager(), getImplData());
  }
  
  // Captures all nine arguments now, and the list and map by reference. Nothing renders until
  // renderTo, which then flushes.
  public org.jamon.Renderer makeRenderer(final DbCluster cluster, final AddHostsWizardControllerBase.Mode mode, final HostHealthAndState hostHealthAndState, final Map<String,String> userSettings, final List<DbCluster> allClusters, final List<String> allRoleTypes, final int numExistingHosts, final boolean usingParcels, final boolean cmHostManaged) 
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws IOException
      {
        AddHostsWizardExistingHosts.this.render(jamonWriter,cluster,mode,hostHealthAndState,userSettings,allClusters,allRoleTypes,numExistingHosts,usingParcels,cmHostManaged);
      }
    };
  }
  public void render(java.io.Writer jamonWriter, DbCluster cluster, AddHostsWizardControllerBase.Mode mode, HostHealthAndState hostHealthAndState, Map<String,String> userSettings, List<DbCluster> allClusters, List<String> allRoleTypes, int numExistingHosts, boolean usingParcels, boolean cmHostManaged)
    throws IOException
  {
    // The flush follows the full render, so a caller using render gets the page written out
    // immediately.
    renderNoFlush(jamonWriter,cluster,mode,hostHealthAndState,userSettings,allClusters,allRoleTypes,numExistingHosts,usingParcels,cmHostManaged);
    jamonWriter.flush();
  }
  public void renderNoFlush(java.io.Writer jamonWriter, DbCluster cluster, AddHostsWizardControllerBase.Mode mode, HostHealthAndState hostHealthAndState, Map<String,String> userSettings, List<DbCluster> allClusters, List<String> allRoleTypes, int numExistingHosts, boolean usingParcels, boolean cmHostManaged)
    throws IOException
  {
    // Every argument must be stored before constructImpl on the next lines, since the
    // implementation is built from this data.
    AddHostsWizardExistingHosts.ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setMode(mode);
    implData.setHostHealthAndState(hostHealthAndState);
    implData.setUserSettings(userSettings);
    implData.setAllClusters(allClusters);
    implData.setAllRoleTypes(allRoleTypes);
    implData.setNumExistingHosts(numExistingHosts);
    implData.setUsingParcels(usingParcels);
    implData.setCmHostManaged(cmHostManaged);
    AddHostsWizardExistingHosts.Intf instance = (AddHostsWizardExistingHosts.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped when rendering throws, so the ImplData keeps that call's arguments.
    reset();
  }
  
  // WizardBase writes the surrounding page and calls renderChild where this template's content
  // belongs. renderChild uses renderNoFlush rather than render, so the parent decides when the
  // writer is flushed.
  public WizardBase.ParentRenderer makeParentRenderer(final DbCluster cluster, final AddHostsWizardControllerBase.Mode mode, final HostHealthAndState hostHealthAndState, final Map<String,String> userSettings, final List<DbCluster> allClusters, final List<String> allRoleTypes, final int numExistingHosts, final boolean usingParcels, final boolean cmHostManaged) 
  {
    return new WizardBase.ParentRenderer()
    {

      
      protected void renderChild(java.io.Writer jamonWriter)
        throws IOException
      {
        // Uses the arguments captured when makeParentRenderer was called, not values current at
        // render time, though the captured list and map reflect any changes made since.
        AddHostsWizardExistingHosts.this.renderNoFlush(jamonWriter,cluster,mode,hostHealthAndState,userSettings,allClusters,allRoleTypes,numExistingHosts,usingParcels,cmHostManaged);
      }
      
    };
  }
  
}
