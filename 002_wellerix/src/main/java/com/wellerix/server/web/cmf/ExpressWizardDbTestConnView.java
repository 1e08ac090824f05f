/*
 * Collects the arguments for the database-connection-test wizard page and hands them to the
 * implementation that writes its HTML. Optional values (package name, service types, assignments,
 * navigator-role flag) go in through the chained setters, which store them in the ImplData. The
 * four required values go in through render or renderNoFlush, which store them in the same
 * ImplData. renderNoFlush then asks the TemplateManager to build an Intf implementation from this
 * object, renders it and calls reset(). Optional setters must therefore be called before render,
 * because the implementation copies every value from ImplData when it is constructed. makeRenderer
 * and makeParentRenderer capture the required values and put off rendering until the caller asks
 * for it.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Page for testing database connections.
 */
@Template(
  signature = "7ED028DF02B46AF7ED52A3BD5F48238D",
  inheritanceDepth = 3,
  requiredArguments = {
    @Argument(name = "configLocator2DbTestConnInfo", type = "Map<ConfigLocator,DbTestConnInfo>"),
    @Argument(name = "useEmbeddedDb", type = "boolean"),
    @Argument(name = "cluster", type = "DbCluster"),
    @Argument(name = "configLocator2DbTypes", type = "Multimap<ConfigLocator,DbType>")},
  optionalArguments = {
    @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "selectedAppTab", type = "String"),
    @Argument(name = "pkgName", type = "String"),
    @Argument(name = "selectedServiceTypes", type = "List<String>"),
    @Argument(name = "assignments", type = "List<String>"),
    @Argument(name = "addNavigatorRole", type = "boolean")},
  methods = {
    @Method(name = "wizardHelpBoilerplate"),
    @Method(name = "renderProgress"),
    @Method(name = "renderBackButton"),
    @Method(name = "title"),
    @Method(name = "renderPagination", requiredArguments = @Argument(name = "pageCount", type = "int")),
    @Method(name = "renderSpinner"),
    @Method(name = "renderFakePagination2", requiredArguments = {
      @Argument(name = "currentIndex", type = "int"),
      @Argument(name = "totalPageCount", type = "int")}),
    @Method(name = "renderWizardButtons", requiredArguments = @Argument(name = "pageCount", type = "int")),
    @Method(name = "bodyclass"),
    @Method(name = "renderReview")})
public class ExpressWizardDbTestConnView extends WizardBase
{
  protected String pkgName;
  protected List<String> selectedServiceTypes;
  protected List<String> assignments;
  protected boolean addNavigatorRole;

  public ExpressWizardDbTestConnView(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ExpressWizardDbTestConnView(String p_path)
  {
    super(p_path);
  }

  // Uses this template's own class path; the protected String constructor lets a subclass supply a
  // different path.
  public ExpressWizardDbTestConnView()
  {
    super("/com/wellerix/server/web/cmf/ExpressWizardDbTestConnView");
  }

  // Argument holder shared by this proxy and the implementation it builds. Required arguments are
  // plain fields. Each optional argument also has an __IsNotDefault flag, which its setter sets to
  // true, so the implementation can tell a missing value from one that was passed. An explicit
  // null counts as passed: setPkgName(null) still sets the flag.
  public static class ImplData extends WizardBase.ImplData
  {
    private Map<ConfigLocator, DbTestConnInfo> m_configLocator2DbTestConnInfo;
    private boolean m_useEmbeddedDb;
    private DbCluster m_cluster;
    private Multimap<ConfigLocator, DbType> m_configLocator2DbTypes;
    private String m_pkgName;
    private boolean m_pkgName__IsNotDefault;
    private List<String> m_selectedServiceTypes;
    private boolean m_selectedServiceTypes__IsNotDefault;
    private List<String> m_assignments;
    private boolean m_assignments__IsNotDefault;
    private boolean m_addNavigatorRole;
    private boolean m_addNavigatorRole__IsNotDefault;

    /**
     * Required-argument setters record no flag, because renderNoFlush sets all four before each
     * construction.
     */
    public void setConfigLocator2DbTestConnInfo(Map<ConfigLocator, DbTestConnInfo> configLocator2DbTestConnInfo)
    {
      m_configLocator2DbTestConnInfo = configLocator2DbTestConnInfo;
    }

    public Map<ConfigLocator, DbTestConnInfo> getConfigLocator2DbTestConnInfo()
    {
      return m_configLocator2DbTestConnInfo;
    }

    public void setUseEmbeddedDb(boolean useEmbeddedDb)
    {
      m_useEmbeddedDb = useEmbeddedDb;
    }

    public boolean getUseEmbeddedDb()
    {
      return m_useEmbeddedDb;
    }

    public void setCluster(DbCluster cluster)
    {
      m_cluster = cluster;
    }

    public DbCluster getCluster()
    {
      return m_cluster;
    }

    public void setConfigLocator2DbTypes(Multimap<ConfigLocator, DbType> configLocator2DbTypes)
    {
      m_configLocator2DbTypes = configLocator2DbTypes;
    }

    public Multimap<ConfigLocator, DbType> getConfigLocator2DbTypes()
    {
      return m_configLocator2DbTypes;
    }

    /**
     * Marks the package name as supplied, so the implementation will not replace it with its null
     * default.
     */
    public void setPkgName(String pkgName)
    {
      m_pkgName = pkgName;
      m_pkgName__IsNotDefault = true;
    }

    public String getPkgName()
    {
      return m_pkgName;
    }

    /**
     * Read by the implementation's default-filling step; false means no setter call has reached
     * this ImplData.
     */
    public boolean getPkgName__IsNotDefault()
    {
      return m_pkgName__IsNotDefault;
    }

    public void setSelectedServiceTypes(List<String> selectedServiceTypes)
    {
      m_selectedServiceTypes = selectedServiceTypes;
      m_selectedServiceTypes__IsNotDefault = true;
    }

    public List<String> getSelectedServiceTypes()
    {
      return m_selectedServiceTypes;
    }

    public boolean getSelectedServiceTypes__IsNotDefault()
    {
      return m_selectedServiceTypes__IsNotDefault;
    }

    public void setAssignments(List<String> assignments)
    {
      m_assignments = assignments;
      m_assignments__IsNotDefault = true;
    }

    public List<String> getAssignments()
    {
      return m_assignments;
    }

    public boolean getAssignments__IsNotDefault()
    {
      return m_assignments__IsNotDefault;
    }

    public void setAddNavigatorRole(boolean addNavigatorRole)
    {
      m_addNavigatorRole = addNavigatorRole;
      m_addNavigatorRole__IsNotDefault = true;
    }

    public boolean getAddNavigatorRole()
    {
      return m_addNavigatorRole;
    }

    public boolean getAddNavigatorRole__IsNotDefault()
    {
      return m_addNavigatorRole__IsNotDefault;
    }
  }

  // Contract that the constructed implementation must meet, because renderNoFlush casts the
  // TemplateManager's result to it.
  public interface Intf extends WizardBase.Intf
  {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  // Supplies this page's ImplData subtype, so the narrowing cast in getImplData and the typed
  // setters below work on the right class.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ExpressWizardDbTestConnView.ImplData();
  }

  // Narrows the inherited data object to this page's subtype, the type makeImplData creates.
  @Override
  public ExpressWizardDbTestConnView.ImplData getImplData()
  {
    return (ExpressWizardDbTestConnView.ImplData) super.getImplData();
  }

  // Returns this so calls can be chained, e.g. new
  // ExpressWizardDbTestConnView(manager).setPkgName("p").render(...).
  public final ExpressWizardDbTestConnView setPkgName(String p_pkgName)
  {
    getImplData().setPkgName(p_pkgName);
    return this;
  }

  public final ExpressWizardDbTestConnView setSelectedServiceTypes(List<String> p_selectedServiceTypes)
  {
    getImplData().setSelectedServiceTypes(p_selectedServiceTypes);
    return this;
  }

  public final ExpressWizardDbTestConnView setAssignments(List<String> p_assignments)
  {
    getImplData().setAssignments(p_assignments);
    return this;
  }

  public final ExpressWizardDbTestConnView setAddNavigatorRole(boolean p_addNavigatorRole)
  {
    getImplData().setAddNavigatorRole(p_addNavigatorRole);
    return this;
  }

  // Builds an implementation of a caller-chosen class by reflection. That class must declare a
  // public (TemplateManager, ExpressWizardDbTestConnView.ImplData) constructor. Unchecked
  // exceptions are rethrown unchanged, and checked reflection failures, such as a missing
  // constructor or an exception thrown inside it, are wrapped in a RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return (AbstractTemplateImpl) p_class.getConstructor(TemplateManager.class,
          ExpressWizardDbTestConnView.ImplData.class).newInstance(getTemplateManager(), getImplData());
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

  // Default path that builds ExpressWizardDbTestConnViewImpl directly, with the same manager and
  // data as the reflective variant.
  protected AbstractTemplateImpl constructImpl()
  {
    return new ExpressWizardDbTestConnViewImpl(getTemplateManager(), getImplData());
  }

  // Captures the four required values; nothing is rendered until renderTo runs, and that path
  // flushes the writer.
  public Renderer makeRenderer(final Map<ConfigLocator, DbTestConnInfo> configLocator2DbTestConnInfo,
      final boolean useEmbeddedDb, final DbCluster cluster,
      final Multimap<ConfigLocator, DbType> configLocator2DbTypes)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        ExpressWizardDbTestConnView.this.render(jamonWriter, configLocator2DbTestConnInfo, useEmbeddedDb,
            cluster, configLocator2DbTypes);
      }
    };
  }

  // Same as renderNoFlush, but flushes the writer afterwards; use it when this page is the whole
  // response.
  public void render(Writer jamonWriter, Map<ConfigLocator, DbTestConnInfo> configLocator2DbTestConnInfo,
      boolean useEmbeddedDb, DbCluster cluster, Multimap<ConfigLocator, DbType> configLocator2DbTypes)
      throws IOException
  {
    renderNoFlush(jamonWriter, configLocator2DbTestConnInfo, useEmbeddedDb, cluster, configLocator2DbTypes);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, Map<ConfigLocator, DbTestConnInfo> configLocator2DbTestConnInfo,
      boolean useEmbeddedDb, DbCluster cluster, Multimap<ConfigLocator, DbType> configLocator2DbTypes)
      throws IOException
  {
    // Required values are written into ImplData before the implementation exists, because its
    // constructor copies them into final fields.
    ExpressWizardDbTestConnView.ImplData implData = getImplData();
    implData.setConfigLocator2DbTestConnInfo(configLocator2DbTestConnInfo);
    implData.setUseEmbeddedDb(useEmbeddedDb);
    implData.setCluster(cluster);
    implData.setConfigLocator2DbTypes(configLocator2DbTypes);
    // The manager decides how the implementation is built from this proxy; the result must
    // implement Intf for the cast to succeed.
    ExpressWizardDbTestConnView.Intf instance = (ExpressWizardDbTestConnView.Intf) getTemplateManager()
        .constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after rendering returns; if rendering throws, reset() is not reached.
    reset();
  }

  // Lets an enclosing layout render this page as its child. renderChild uses renderNoFlush, so the
  // writer is not flushed partway through the parent's output.
  public WizardBase.ParentRenderer makeParentRenderer(
      final Map<ConfigLocator, DbTestConnInfo> configLocator2DbTestConnInfo, final boolean useEmbeddedDb,
      final DbCluster cluster, final Multimap<ConfigLocator, DbType> configLocator2DbTypes)
  {
    return new WizardBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        ExpressWizardDbTestConnView.this.renderNoFlush(jamonWriter, configLocator2DbTestConnInfo, useEmbeddedDb,
            cluster, configLocator2DbTypes);
      }
    };
  }
}
