/*
 * Jamon template proxy for the current disk usage report page, a child of ReportsBase. A caller
 * passes seven arguments to render or renderNoFlush. renderNoFlush stores them in the proxy's
 * ImplData and asks the TemplateManager for an implementation; the manager calls back one of the
 * two constructImpl overrides, which hand the implementation that same ImplData. The
 * implementation is then rendered through Intf, and reset() follows. makeRenderer defers the whole
 * call, and makeParentRenderer lets ReportsBase supply the cluster while this proxy fixes the
 * rest. The ImplData is the only state the proxy and its implementation share.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.reports.CurrentDiskUsageModel;
import com.wellerix.reports.CurrentDiskUsageReportSpec;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;
import org.joda.time.Instant;

/**
 * Template for current disk usage.
 */
@Template(
    signature="3D8ABCBA694D4F78B5192A19AC83E389",
    inheritanceDepth=4,
    requiredArguments={
      @Argument(name="cluster", type="DbCluster"),
      @Argument(name="service", type="DbService"),
      @Argument(name="nameservice", type="String"),
      @Argument(name="spec", type="CurrentDiskUsageReportSpec"),
      @Argument(name="pageModel", type="CurrentDiskUsageModel"),
      @Argument(name="errorMessage", type="String"),
      @Argument(name="lastIndexTime", type="Instant")
    },
    optionalArguments={
      @Argument(name="pageId", type="String"),
      @Argument(name="pageClass", type="String"),
      @Argument(name="loggedIn", type="boolean"),
      @Argument(name="allowNoLicense", type="boolean"),
      @Argument(name="bodyClass", type="String"),
      @Argument(name="selectedAppTab", type="String")
    },
    methods={
      @Method(name="bodyclass"),
      @Method(name="renderTitleBar", requiredArguments={
        
      }),
      @Method(name="pageclass"),
      @Method(name="title"),
      @Method(name="renderTitleBreadcrumbs", requiredArguments={
        @Argument(name="title", type="String"),
        @Argument(name="service", type="DbService"),
        @Argument(name="nameservice", type="String"),
        @Argument(name="breadcrumbs", type="List<Link>")
      })
    }
)
public class CurrentDiskUsage extends ReportsBase {

  // Constructors
  public CurrentDiskUsage(TemplateManager p_manager)
  {
    // Ties the proxy to the given TemplateManager, which renderNoFlush later asks for the
    // implementation.
    super(p_manager);
  }

  // For a subclass template, which passes its own template path so the manager resolves the
  // subclass implementation instead of this one.
  protected CurrentDiskUsage(String p_path)
  {
    super(p_path);
  }

  public CurrentDiskUsage()
  {
    // Classpath path of this template; the manager finds the implementation from it.
    super("/com/wellerix/server/web/reports/CurrentDiskUsage");
  }

  // Intf
  static public interface Intf
    extends ReportsBase.Intf
  {

    /**
     * The one method the implementation must offer. It takes no template arguments because the
     * implementation reads them from the ImplData it was built around.
     */
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  // The base class calls this to create the argument holder. It must return
  // CurrentDiskUsage.ImplData, because getImplData below casts the holder to that type.
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    // The cast holds as long as makeImplData returns this class's ImplData.
    return (ImplData) super.getImplData();
  }

  // Reflective construction. p_class must declare a public constructor taking (TemplateManager,
  // ImplData); if it does not, getConstructor throws NoSuchMethodException, which reaches the
  // caller wrapped in a RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      Constructor<? extends AbstractTemplateImpl> constructor = (Constructor<? extends AbstractTemplateImpl>) p_class.getConstructor(TemplateManager.class, ImplData.class);
      // Passes this proxy's own ImplData, so the new implementation sees whatever arguments were
      // set before the manager was asked.
      AbstractTemplateImpl templateImpl = constructor.newInstance(getTemplateManager(), getImplData());
      return templateImpl;

    }

    catch (RuntimeException e)
    {
      // Unchecked exceptions from the lookup or the constructor are rethrown unchanged, so the
      // clause below does not wrap them a second time.
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflection failures are wrapped, such as InstantiationException or the
      // InvocationTargetException that carries a constructor's own exception, so the method keeps
      // the overridden signature.
      throw new RuntimeException(e);
    }

  }

  // Direct construction path that bypasses reflection and uses CurrentDiskUsageImpl.
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new CurrentDiskUsageImpl(this.getTemplateManager(), getImplData());
  }

  // The returned Renderer captures all seven arguments at creation and flushes
  // after each render. Reusing it renders the same data again.
  public Renderer makeRenderer(final DbCluster cluster, final DbService service, final String nameservice, final CurrentDiskUsageReportSpec spec, final CurrentDiskUsageModel pageModel, final String errorMessage, final Instant lastIndexTime)
  {
    // The anonymous renderer keeps a reference to this proxy. Rendering it later sets the captured
    // values on the proxy's ImplData at that time and replaces whatever that holder contains then.
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        CurrentDiskUsage.this.render(jamonWriter, cluster, service, nameservice, spec, pageModel, errorMessage, lastIndexTime);
      }

    };
  }

  // Flushes only after renderNoFlush returns normally; if rendering throws, the exception
  // propagates and nothing is flushed.
  public void render(Writer jamonWriter, DbCluster cluster, DbService service, String nameservice, CurrentDiskUsageReportSpec spec, CurrentDiskUsageModel pageModel, String errorMessage, Instant lastIndexTime)
    throws IOException
  {
    renderNoFlush(jamonWriter, cluster, service, nameservice, spec, pageModel, errorMessage, lastIndexTime);
    // renderNoFlush leaves flushing to its caller, so this is the complete form, which pushes
    // buffered page text to the underlying stream.
    jamonWriter.flush();
  }

  // Order matters. Every argument must be in the ImplData before constructImpl runs, because the
  // implementation is built around that object and reads from it while rendering.
  public void renderNoFlush(Writer jamonWriter, DbCluster cluster, DbService service, String nameservice, CurrentDiskUsageReportSpec spec, CurrentDiskUsageModel pageModel, String errorMessage, Instant lastIndexTime)
    throws IOException
  {
    ImplData implData = getImplData();
    // setCluster is inherited from ReportsBase.ImplData; the other six setters are declared in the
    // nested class below.
    implData.setCluster(cluster);
    implData.setService(service);
    implData.setNameservice(nameservice);
    implData.setSpec(spec);
    implData.setPageModel(pageModel);
    implData.setErrorMessage(errorMessage);
    implData.setLastIndexTime(lastIndexTime);
    // The manager calls back constructImpl on this proxy. The cast to Intf fails with
    // ClassCastException if what it builds is not this template's implementation.
    Intf instance  = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy through the base class once the implementation has finished reading its
    // arguments.
    reset();
  }

  // Takes every argument except cluster. Cluster belongs to ReportsBase, whose parent renderer
  // supplies it when it calls renderChild.
  public ParentRenderer makeParentRenderer(final DbService service, final String nameservice, final CurrentDiskUsageReportSpec spec, final CurrentDiskUsageModel pageModel, final String errorMessage, final Instant lastIndexTime)
  {
    return new ReportsBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter, DbCluster cluster)
        throws IOException
      {
        // Renders without flushing, leaving the flush to whoever drives the parent renderer.
        CurrentDiskUsage.this.renderNoFlush(jamonWriter, cluster, service, nameservice, spec, pageModel, errorMessage, lastIndexTime);
      }

    };
  }

  // Holds the six arguments this template adds; the cluster is kept in the inherited
  // ReportsBase.ImplData.
  static public class ImplData
    extends ReportsBase.ImplData
  {

    // service

    private DbService m_service;

    public void setService(DbService p_service)
    {
      m_service = p_service;
    }

    public DbService getService()
    {
      return m_service;
    }

    // nameservice

    private String m_nameservice;

    public void setNameservice(String p_nameservice)
    {
      m_nameservice = p_nameservice;
    }

    public String getNameservice()
    {
      return m_nameservice;
    }

    // spec

    private CurrentDiskUsageReportSpec m_spec;

    public void setSpec(CurrentDiskUsageReportSpec p_spec)
    {
      m_spec = p_spec;
    }

    public CurrentDiskUsageReportSpec getSpec()
    {
      return m_spec;
    }

    // pageModel

    private CurrentDiskUsageModel m_pageModel;

    public void setPageModel(CurrentDiskUsageModel p_pageModel)
    {
      m_pageModel = p_pageModel;
    }

    public CurrentDiskUsageModel getPageModel()
    {
      return m_pageModel;
    }

    // errorMessage

    private String m_errorMessage;

    public void setErrorMessage(String p_errorMessage)
    {
      m_errorMessage = p_errorMessage;
    }

    public String getErrorMessage()
    {
      return m_errorMessage;
    }

    // lastIndexTime

    private Instant m_lastIndexTime;

    public void setLastIndexTime(Instant p_lastIndexTime)
    {
      m_lastIndexTime = p_lastIndexTime;
    }

    public Instant getLastIndexTime()
    {
      return m_lastIndexTime;
    }

  }
}
