/*
 * Passes six required arguments to AddRoleDbTestConnViewImpl through a Jamon template proxy that
 * extends WizardBase. They are: DbTestConnInfo per ConfigLocator, a multimap of DbType per
 * locator, the service, role-type host ids, and the useEmbeddedDb and isUpgrade flags. render and
 * renderNoFlush store them in the shared ImplData, get an implementation from the template
 * manager, render it and reset. makeRenderer and makeParentRenderer capture the same values for a
 * later call. The optional loggedIn and selectedAppTab settings live in the inherited WizardBase
 * data.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

/**
 * The methods list names units the implementation may override, some with arguments, such as
 * renderWizardButtons with pageCount; this proxy defines none of them.
 */
@org.jamon.annotations.Template(
  signature="CCDC9E74F37CCA7CE7F0AF41AA545826",
  requiredArguments={ 
    @org.jamon.annotations.Argument(name = "configLocator2DbTestConnInfo", type = "Map<ConfigLocator,DbTestConnInfo>"),
    @org.jamon.annotations.Argument(name = "useEmbeddedDb", type = "boolean"),
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "roleTypeHostIds", type = "List<String>"),
    @org.jamon.annotations.Argument(name = "configLocator2DbTypes", type = "Multimap<ConfigLocator,DbType>"),
    @org.jamon.annotations.Argument(name = "isUpgrade", type = "boolean")},
  optionalArguments={ 
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
  methods={ 
    @org.jamon.annotations.Method(name = "wizardHelpBoilerplate"),
    @org.jamon.annotations.Method(name = "renderProgress"),
    @org.jamon.annotations.Method(name = "renderBackButton"),
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "renderPagination",
      requiredArguments={ 
        @org.jamon.annotations.Argument(name = "pageCount", type = "int")}),
    @org.jamon.annotations.Method(name = "renderSpinner"),
    @org.jamon.annotations.Method(name = "renderFakePagination2",
      requiredArguments={ 
        @org.jamon.annotations.Argument(name = "currentIndex", type = "int"),
        @org.jamon.annotations.Argument(name = "totalPageCount", type = "int")}),
    @org.jamon.annotations.Method(name = "renderWizardButtons",
      requiredArguments={ 
        @org.jamon.annotations.Argument(name = "pageCount", type = "int")}),
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderReview")},
  inheritanceDepth = 3)
public class AddRoleDbTestConnView
  extends com.wellerix.server.web.cmf.WizardBase {
  // The given template manager decides which implementation class renderNoFlush receives.
  public AddRoleDbTestConnView(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }

  // Lets a subclass template pass its own path up to WizardBase.
  protected AddRoleDbTestConnView(String p_path) {
    super(p_path);
  }

  // Uses this template's own path, from which the template manager is then found.
  public AddRoleDbTestConnView() {
    super("/com/wellerix/server/web/cmf/AddRoleDbTestConnView");
  }

  // renderNoFlush fills this holder and the implementation's constructor reads it; optional wizard
  // settings sit in the inherited part.
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData {
    /**
     * Stores the caller's map reference as given, with no copy.
     */
    private Map<ConfigLocator,DbTestConnInfo> m_configLocator2DbTestConnInfo;
    public void setConfigLocator2DbTestConnInfo(Map<ConfigLocator,DbTestConnInfo> configLocator2DbTestConnInfo)
    {
      m_configLocator2DbTestConnInfo = configLocator2DbTestConnInfo;
    }
    public Map<ConfigLocator,DbTestConnInfo> getConfigLocator2DbTestConnInfo()
    {
      return m_configLocator2DbTestConnInfo;
    }
    /**
     * Primitive flags read false until set. Every render path in this proxy sets both
     * useEmbeddedDb and isUpgrade explicitly, because each one ends in renderNoFlush.
     */
    private boolean m_useEmbeddedDb;
    public void setUseEmbeddedDb(boolean useEmbeddedDb)
    {
      m_useEmbeddedDb = useEmbeddedDb;
    }
    public boolean getUseEmbeddedDb()
    {
      return m_useEmbeddedDb;
    }
    private DbService m_service;
    public void setService(DbService service)
    {
      m_service = service;
    }
    public DbService getService()
    {
      return m_service;
    }
    /**
     * Stored by reference like the other arguments, so later changes by the caller are seen if
     * made before rendering.
     */
    private List<String> m_roleTypeHostIds;
    public void setRoleTypeHostIds(List<String> roleTypeHostIds)
    {
      m_roleTypeHostIds = roleTypeHostIds;
    }
    public List<String> getRoleTypeHostIds()
    {
      return m_roleTypeHostIds;
    }
    /**
     * A Multimap, so one ConfigLocator can carry several DbType values.
     */
    private Multimap<ConfigLocator,DbType> m_configLocator2DbTypes;
    public void setConfigLocator2DbTypes(Multimap<ConfigLocator,DbType> configLocator2DbTypes)
    {
      m_configLocator2DbTypes = configLocator2DbTypes;
    }
    public Multimap<ConfigLocator,DbType> getConfigLocator2DbTypes()
    {
      return m_configLocator2DbTypes;
    }
    private boolean m_isUpgrade;
    public void setIsUpgrade(boolean isUpgrade)
    {
      m_isUpgrade = isUpgrade;
    }
    public boolean getIsUpgrade()
    {
      return m_isUpgrade;
    }
  }
  // renderNoFlush casts the template manager's result to this type.
  public interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf {

    abstract public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // The Jamon base calls this to create the holder, which is why the cast in getImplData holds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // A substitute implementation class must declare a public constructor taking a TemplateManager
  // and this ImplData. Unchecked exceptions pass through unchanged, while checked reflection
  // failures, such as NoSuchMethodException, are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Default path: the implementation is built directly over the shared ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new AddRoleDbTestConnViewImpl(getTemplateManager(), getImplData());
  }

  // Captures all six arguments; nothing is written until renderTo runs, and then render flushes
  // the writer.
  public org.jamon.Renderer makeRenderer(final Map<ConfigLocator,DbTestConnInfo> configLocator2DbTestConnInfo, final boolean useEmbeddedDb, final DbService service, final List<String> roleTypeHostIds, final Multimap<ConfigLocator,DbType> configLocator2DbTypes, final boolean isUpgrade) {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        AddRoleDbTestConnView.this.render(jamonWriter, configLocator2DbTestConnInfo, useEmbeddedDb, service, roleTypeHostIds, configLocator2DbTypes, isUpgrade);
      }
    };
  }

  // Writes and then flushes; call renderNoFlush when the caller owns flushing.
  public void render(final java.io.Writer jamonWriter, final Map<ConfigLocator,DbTestConnInfo> configLocator2DbTestConnInfo, final boolean useEmbeddedDb, final DbService service, final List<String> roleTypeHostIds, final Multimap<ConfigLocator,DbType> configLocator2DbTypes, final boolean isUpgrade)
    throws java.io.IOException {
    renderNoFlush(jamonWriter, configLocator2DbTestConnInfo, useEmbeddedDb, service, roleTypeHostIds, configLocator2DbTypes, isUpgrade);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final Map<ConfigLocator,DbTestConnInfo> configLocator2DbTestConnInfo, final boolean useEmbeddedDb, final DbService service, final List<String> roleTypeHostIds, final Multimap<ConfigLocator,DbType> configLocator2DbTypes, final boolean isUpgrade)
    throws java.io.IOException {
    // Arguments must be stored before the implementation is constructed, because it reads them
    // from this ImplData.
    ImplData implData = getImplData();
    implData.setConfigLocator2DbTestConnInfo(configLocator2DbTestConnInfo);
    implData.setUseEmbeddedDb(useEmbeddedDb);
    implData.setService(service);
    implData.setRoleTypeHostIds(roleTypeHostIds);
    implData.setConfigLocator2DbTypes(configLocator2DbTypes);
    implData.setIsUpgrade(isUpgrade);
    // The manager may return a substitute class, so the result is used only through Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears this call's arguments from the proxy after output, so a later render starts from
    // defaults.
    reset();
  }

  // Used as child content of a WizardBase parent; it calls renderNoFlush so flushing is left to
  // the parent.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final Map<ConfigLocator,DbTestConnInfo> configLocator2DbTestConnInfo, final boolean useEmbeddedDb, final DbService service, final List<String> roleTypeHostIds, final Multimap<ConfigLocator,DbType> configLocator2DbTypes, final boolean isUpgrade)
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException
      {
        AddRoleDbTestConnView.this.renderNoFlush(jamonWriter, configLocator2DbTestConnInfo, useEmbeddedDb, service, roleTypeHostIds, configLocator2DbTypes, isUpgrade);
      }
    };
  }

}
