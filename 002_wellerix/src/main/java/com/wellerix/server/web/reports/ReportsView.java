/*
 * Jamon template proxy for the page that lists a cluster's reports. Callers pass the cluster, the
 * cluster's services grouped by type name in a Multimap, the report specs grouped by
 * ReportCategory, and a ServiceHandlerRegistry. renderNoFlush puts these in the proxy's ImplData
 * and has the TemplateManager build an implementation around that same object through
 * constructImpl. It then renders the implementation through Intf and calls reset(). Cluster is a
 * ReportsBase argument, so makeParentRenderer takes only the other three and receives the cluster
 * from the parent.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.reports.ReportCategory;
import com.wellerix.reports.ReportSpec;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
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
 * Template for the reports of a cluster, by category, with a link per service (and per
 * nameservice of an HDFS service).
 */
@Template(
    signature="7B46C419F58E9440322E71224277DC91",
    inheritanceDepth=4,
    requiredArguments={
      @Argument(name="cluster", type="DbCluster"),
      @Argument(name="servicesByType", type="Multimap<String,DbService>"),
      @Argument(name="reports", type="Map<ReportCategory,List<ReportSpec>>"),
      @Argument(name="shr", type="ServiceHandlerRegistry")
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
public class ReportsView extends ReportsBase {

  // Constructors
  public ReportsView(TemplateManager p_manager)
  {
    // Ties the proxy to the given TemplateManager, which renderNoFlush later asks for an
    // implementation.
    super(p_manager);
  }

  // For a subclass template that names its own path.
  protected ReportsView(String p_path)
  {
    super(p_path);
  }

  public ReportsView()
  {
    // Classpath path of this template, from which the manager finds the implementation.
    super("/com/wellerix/server/web/reports/ReportsView");
  }

  // Intf
  static public interface Intf
    extends ReportsBase.Intf
  {

    /**
     * The signature the implementation offers. No template arguments are passed here, because the
     * implementation reads them from the ImplData it was built around.
     */
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  // Must return ReportsView.ImplData, since getImplData below casts the base holder to that type.
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Reflective construction. p_class needs a public constructor taking (TemplateManager,
  // ImplData); a missing one shows up as a NoSuchMethodException wrapped in a RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      Constructor<? extends AbstractTemplateImpl> constructor = (Constructor<? extends AbstractTemplateImpl>) p_class.getConstructor(TemplateManager.class, ImplData.class);
      AbstractTemplateImpl templateImpl = constructor.newInstance(getTemplateManager(), getImplData());
      return templateImpl;

    }

    catch (RuntimeException e)
    {
      // Runtime exceptions are rethrown as they are, so the clause below does not wrap them a
      // second time.
      throw e;
    }
    catch (Exception e)
    {
      // Checked exceptions are wrapped so callers need no throws clause. These include the
      // InvocationTargetException that carries a constructor's own failure.
      throw new RuntimeException(e);
    }

  }

  // Direct construction path that bypasses reflection and uses ReportsViewImpl.
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new ReportsViewImpl(this.getTemplateManager(), getImplData());
  }

  // The returned Renderer captures the arguments at creation and flushes after each render.
  public Renderer makeRenderer(final DbCluster cluster, final Multimap<String, DbService> servicesByType, final Map<ReportCategory, List<ReportSpec>> reports, final ServiceHandlerRegistry shr)
  {
    // Nothing is rendered until renderTo runs. At that point the captured arguments replace
    // whatever this proxy's ImplData holds.
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ReportsView.this.render(jamonWriter, cluster, servicesByType, reports, shr);
      }

    };
  }

  // Flushes only after a render that returned normally.
  public void render(Writer jamonWriter, DbCluster cluster, Multimap<String, DbService> servicesByType, Map<ReportCategory, List<ReportSpec>> reports, ServiceHandlerRegistry shr)
    throws IOException
  {
    renderNoFlush(jamonWriter, cluster, servicesByType, reports, shr);
    jamonWriter.flush();
  }

  // The four setters must run before constructImpl, because the implementation is built around
  // this ImplData and reads the arguments from it while rendering.
  public void renderNoFlush(Writer jamonWriter, DbCluster cluster, Multimap<String, DbService> servicesByType, Map<ReportCategory, List<ReportSpec>> reports, ServiceHandlerRegistry shr)
    throws IOException
  {
    ImplData implData = getImplData();
    // Inherited from ReportsBase.ImplData.
    implData.setCluster(cluster);
    implData.setServicesByType(servicesByType);
    implData.setReports(reports);
    implData.setShr(shr);
    // Calls back one of the constructImpl methods above; the result is cast to this template's
    // Intf.
    Intf instance  = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() follows the render, once the implementation has finished with the arguments.
    reset();
  }

  // Cluster is the ReportsBase argument and reaches renderChild from the parent renderer; the
  // other three are fixed here when the renderer is made.
  public ParentRenderer makeParentRenderer(final Multimap<String, DbService> servicesByType, final Map<ReportCategory, List<ReportSpec>> reports, final ServiceHandlerRegistry shr)
  {
    return new ReportsBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter, DbCluster cluster)
        throws IOException
      {
        // No flush here; flushing is left to the caller of the parent renderer.
        ReportsView.this.renderNoFlush(jamonWriter, cluster, servicesByType, reports, shr);
      }

    };
  }

  // Holds servicesByType, reports and shr; the cluster is kept by ReportsBase.ImplData.
  static public class ImplData
    extends ReportsBase.ImplData
  {

    // servicesByType

    private Multimap<String, DbService> m_servicesByType;

    /**
     * Stores the Multimap reference as given, without copying it.
     */
    public void setServicesByType(Multimap<String, DbService> p_servicesByType)
    {
      m_servicesByType = p_servicesByType;
    }

    public Multimap<String, DbService> getServicesByType()
    {
      return m_servicesByType;
    }

    // reports

    private Map<ReportCategory, List<ReportSpec>> m_reports;

    /**
     * The category map reference is likewise kept as given.
     */
    public void setReports(Map<ReportCategory, List<ReportSpec>> p_reports)
    {
      m_reports = p_reports;
    }

    public Map<ReportCategory, List<ReportSpec>> getReports()
    {
      return m_reports;
    }

    // shr

    private ServiceHandlerRegistry m_shr;

    public void setShr(ServiceHandlerRegistry p_shr)
    {
      m_shr = p_shr;
    }

    public ServiceHandlerRegistry getShr()
    {
      return m_shr;
    }

  }
}
