/*
 * Renders the wizard page that tests database connections while a service is being added, as the
 * Jamon proxy half of a proxy/implementation pair. Callers pass the eight page values to render or
 * renderNoFlush. Those methods store the values in an ImplData holder, have the template manager
 * build the implementation from that holder, write the page and then call reset. makeRenderer and
 * makeParentRenderer capture the same values for later. The first renders the page on its own and
 * flushes at the end. The second nests the page inside a WizardBase parent and leaves flushing to
 * that parent.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

/**
 * Describes the template to Jamon: the eight required arguments in the order render takes them,
 * the two optional arguments handled by the parent, and the inherited fragments the implementation
 * may call.
 */
@org.jamon.annotations.Template(
  signature="0593DFAC8D9902003F937B0F0B73EAC1",
  inheritanceDepth=3,
  requiredArguments={
    @org.jamon.annotations.Argument(name = "configLocator2DbTestConnInfo", type = "Map<ConfigLocator,DbTestConnInfo>"),
    @org.jamon.annotations.Argument(name = "useEmbeddedDb", type = "boolean"),
    @org.jamon.annotations.Argument(name = "clusterId", type = "long"),
    @org.jamon.annotations.Argument(name = "serviceType", type = "String"),
    @org.jamon.annotations.Argument(name = "serviceVersion", type = "Long"),
    @org.jamon.annotations.Argument(name = "dependencies", type = "String"),
    @org.jamon.annotations.Argument(name = "roleTypeHostIds", type = "List<String>"),
    @org.jamon.annotations.Argument(name = "configLocator2DbTypes", type = "Multimap<ConfigLocator,DbType>")},
  optionalArguments={
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
  methods={
    @org.jamon.annotations.Method(name = "wizardHelpBoilerplate"),
    @org.jamon.annotations.Method(name = "renderProgress"),
    @org.jamon.annotations.Method(name = "renderBackButton"),
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "renderPagination", requiredArguments={@org.jamon.annotations.Argument(name = "pageCount", type = "int")}),
    @org.jamon.annotations.Method(name = "renderSpinner"),
    @org.jamon.annotations.Method(name = "renderFakePagination2", requiredArguments={@org.jamon.annotations.Argument(name = "currentIndex", type = "int"),@org.jamon.annotations.Argument(name = "totalPageCount", type = "int")}),
    @org.jamon.annotations.Method(name = "renderWizardButtons", requiredArguments={@org.jamon.annotations.Argument(name = "pageCount", type = "int")}),
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderReview")})
public class AddServiceDbTestConnView
  extends com.wellerix.server.web.cmf.WizardBase
{
  // Binds the proxy to the template manager that later builds the implementation in renderNoFlush.
  public AddServiceDbTestConnView(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }

  // Lets subclasses render under a template path other than this one's.
  protected AddServiceDbTestConnView(String p_path) {
    super(p_path);
  }

  // Uses this template's own path as the key for finding its implementation.
  public AddServiceDbTestConnView() {
    super("/com/wellerix/server/web/cmf/AddServiceDbTestConnView");
  }

  // Carries the argument values from the setters in renderNoFlush to the implementation
  // constructor, which copies them into final fields. A value changed after that constructor runs
  // is not seen by that render.
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
    private Map<ConfigLocator,DbTestConnInfo> m_configLocator2DbTestConnInfo;
    public void setConfigLocator2DbTestConnInfo(Map<ConfigLocator,DbTestConnInfo> p_configLocator2DbTestConnInfo)
    {
      m_configLocator2DbTestConnInfo = p_configLocator2DbTestConnInfo;
    }

    public Map<ConfigLocator,DbTestConnInfo> getConfigLocator2DbTestConnInfo()
    {
      return m_configLocator2DbTestConnInfo;
    }

    private boolean m_useEmbeddedDb;
    public void setUseEmbeddedDb(boolean p_useEmbeddedDb)
    {
      m_useEmbeddedDb = p_useEmbeddedDb;
    }

    public boolean getUseEmbeddedDb()
    {
      return m_useEmbeddedDb;
    }

    private long m_clusterId;
    public void setClusterId(long p_clusterId)
    {
      m_clusterId = p_clusterId;
    }

    public long getClusterId()
    {
      return m_clusterId;
    }

    private String m_serviceType;
    public void setServiceType(String p_serviceType)
    {
      m_serviceType = p_serviceType;
    }

    public String getServiceType()
    {
      return m_serviceType;
    }

    /**
     * Boxed, so the version may be null, unlike the primitive clusterId.
     */
    private Long m_serviceVersion;
    public void setServiceVersion(Long p_serviceVersion)
    {
      m_serviceVersion = p_serviceVersion;
    }

    public Long getServiceVersion()
    {
      return m_serviceVersion;
    }

    private String m_dependencies;
    public void setDependencies(String p_dependencies)
    {
      m_dependencies = p_dependencies;
    }

    public String getDependencies()
    {
      return m_dependencies;
    }

    /**
     * May be null; the implementation then writes no assignment inputs.
     */
    private List<String> m_roleTypeHostIds;
    public void setRoleTypeHostIds(List<String> p_roleTypeHostIds)
    {
      m_roleTypeHostIds = p_roleTypeHostIds;
    }

    public List<String> getRoleTypeHostIds()
    {
      return m_roleTypeHostIds;
    }

    private Multimap<ConfigLocator,DbType> m_configLocator2DbTypes;
    public void setConfigLocator2DbTypes(Multimap<ConfigLocator,DbType> p_configLocator2DbTypes)
    {
      m_configLocator2DbTypes = p_configLocator2DbTypes;
    }

    public Multimap<ConfigLocator,DbType> getConfigLocator2DbTypes()
    {
      return m_configLocator2DbTypes;
    }

  }
  // Single entry point of the implementation; renderNoFlush casts the manager's result to this
  // type before calling it.
  public interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  // Creates the subclass holder, which is what lets the cast in getImplData succeed.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Builds an implementation of a caller-chosen class by reflection, so that class needs a public
  // constructor taking (TemplateManager, ImplData). Unchecked exceptions pass through unchanged.
  // Checked ones from the lookup or the constructor call, such as a missing constructor, are
  // wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class
        .getConstructor( new Class[] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object[] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Default path: constructs the matching implementation directly, without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new AddServiceDbTestConnViewImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments for a later call; renderTo runs render, so the writer is flushed once
  // the page is written.
  public org.jamon.Renderer makeRenderer(final Map<ConfigLocator,DbTestConnInfo> configLocator2DbTestConnInfo, final boolean useEmbeddedDb, final long clusterId, final String serviceType, final Long serviceVersion, final String dependencies, final List<String> roleTypeHostIds, final Multimap<ConfigLocator,DbType> configLocator2DbTypes)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws IOException
      {
        AddServiceDbTestConnView.this.render(jamonWriter, configLocator2DbTestConnInfo, useEmbeddedDb, clusterId, serviceType, serviceVersion, dependencies, roleTypeHostIds, configLocator2DbTypes);
      }
    };
  }

  // Same as renderNoFlush, followed by one flush after the whole page is written.
  public void render(final Writer jamonWriter, Map<ConfigLocator,DbTestConnInfo> configLocator2DbTestConnInfo, boolean useEmbeddedDb, long clusterId, String serviceType, Long serviceVersion, String dependencies, List<String> roleTypeHostIds, Multimap<ConfigLocator,DbType> configLocator2DbTypes)
    throws IOException
  {
    renderNoFlush(jamonWriter, configLocator2DbTestConnInfo, useEmbeddedDb, clusterId, serviceType, serviceVersion, dependencies, roleTypeHostIds, configLocator2DbTypes);
    jamonWriter.flush();
  }

  // Every value must be in the holder before constructImpl, because the implementation reads them
  // only in its constructor.
  public void renderNoFlush(final Writer jamonWriter, Map<ConfigLocator,DbTestConnInfo> configLocator2DbTestConnInfo, boolean useEmbeddedDb, long clusterId, String serviceType, Long serviceVersion, String dependencies, List<String> roleTypeHostIds, Multimap<ConfigLocator,DbType> configLocator2DbTypes)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setConfigLocator2DbTestConnInfo(configLocator2DbTestConnInfo);
    implData.setUseEmbeddedDb(useEmbeddedDb);
    implData.setClusterId(clusterId);
    implData.setServiceType(serviceType);
    implData.setServiceVersion(serviceVersion);
    implData.setDependencies(dependencies);
    implData.setRoleTypeHostIds(roleTypeHostIds);
    implData.setConfigLocator2DbTypes(configLocator2DbTypes);
    // The manager picks the implementation class; the cast fails if what it returns does not
    // implement this template's Intf.
    AddServiceDbTestConnView.Intf instance = (AddServiceDbTestConnView.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering returns normally; it clears the proxy's per-call state before
    // any later call.
    reset();
  }

  // Wraps this page as the child of a WizardBase layout. The parent renders around it and calls
  // renderChild, which writes this page with renderNoFlush so that flushing stays with the parent.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final Map<ConfigLocator,DbTestConnInfo> configLocator2DbTestConnInfo, final boolean useEmbeddedDb, final long clusterId, final String serviceType, final Long serviceVersion, final String dependencies, final List<String> roleTypeHostIds, final Multimap<ConfigLocator,DbType> configLocator2DbTypes)
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        AddServiceDbTestConnView.this.renderNoFlush(jamonWriter, configLocator2DbTestConnInfo, useEmbeddedDb, clusterId, serviceType, serviceVersion, dependencies, roleTypeHostIds, configLocator2DbTypes);
      }
    };
  }

}
