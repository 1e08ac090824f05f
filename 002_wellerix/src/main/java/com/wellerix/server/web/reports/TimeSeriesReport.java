/*
 * Proxy for a report page template that shows a time series view for a cluster and service.
 * Callers pass the cluster, service, report spec, view, error message and context map to render or
 * renderNoFlush, which store them in the ImplData holder. The TemplateManager then builds a
 * TimeSeriesReportImpl that reads those values and writes the page to the Writer, and reset is
 * called afterwards. makeRenderer and makeParentRenderer defer that same call until a writer is
 * supplied.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.reports.TimeSeriesReportSpec;
import com.wellerix.server.web.cmf.view.View;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The annotation records, for the template machinery, the required and optional arguments with
 * their types, the named inner methods, and the signature and inheritance depth of this template.
 */
@Template(
  signature = "E5EED0674D3BBA872715F40079485600"
 ,inheritanceDepth = 4
 ,requiredArguments = {
  @Argument(name = "cluster", type = "DbCluster")
 ,@Argument(name = "service", type = "DbService")
 ,@Argument(name = "spec", type = "TimeSeriesReportSpec")
 ,@Argument(name = "view", type = "View")
 ,@Argument(name = "errorMessage", type = "String")
 ,@Argument(name = "context", type = "Map<String,String>") }
 ,methods = { @Method(name = "bodyclass")
 ,@Method(name = "renderTitleBar")
 ,@Method(name = "pageclass")
 ,@Method(name = "title")
 ,@Method(
   name = "renderTitleBreadcrumbs"
  ,requiredArguments = {
   @Argument(name = "title", type = "String")
  ,@Argument(name = "service", type = "DbService")
  ,@Argument(name = "nameservice", type = "String")
  ,@Argument(name = "breadcrumbs", type = "List<Link>") }
 ) }
 ,optionalArguments = {
  @Argument(name = "pageId", type = "String")
 ,@Argument(name = "pageClass", type = "String")
 ,@Argument(name = "loggedIn", type = "boolean")
 ,@Argument(name = "allowNoLicense", type = "boolean")
 ,@Argument(name = "bodyClass", type = "String")
 ,@Argument(name = "selectedAppTab", type = "String") }
)
public class TimeSeriesReport
  extends ReportsBase
{
  
  // Builds an implementation by reflection: it looks up a public constructor taking
  // (TemplateManager, ImplData) on the given class and passes this proxy's manager and argument
  // holder. Unchecked exceptions pass through unchanged, while checked ones such as
  // NoSuchMethodException are wrapped in RuntimeException, so callers only face unchecked
  // failures.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_implClass)
  {
    try
    {
      return p_implClass.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } ).
          newInstance(new Object [] { getTemplateManager(), getImplData() } );
    }
    catch (java.lang.RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  // Supplies this template's own ImplData subclass, so the cast in getImplData below holds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  // Direct construction path without reflection; it always yields a TimeSeriesReportImpl over the
  // current argument holder.
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new TimeSeriesReportImpl(this.getTemplateManager(), getImplData());
  }
  
  public TimeSeriesReport(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }
  
  protected TimeSeriesReport(String p_path) {
    super(p_path);
  }
  
  // Binds the proxy to this report's template path instead of taking an explicit manager.
  public TimeSeriesReport() {
    super("/com/wellerix/server/web/reports/TimeSeriesReport");
  }
  
  // Mutable holder for the arguments this report adds; cluster and the optional arguments are set
  // through the ReportsBase holder. Each field is a plain reference, set just before rendering and
  // read by the impl constructor.
  public static class ImplData
    extends ReportsBase.ImplData
  {
    
    private DbService m_service;
    public void setService(DbService p_service)
    {
      // service
      m_service = p_service;
    }
    public DbService getService()
    {
      return m_service;
    }
    
    private TimeSeriesReportSpec m_spec;
    public void setSpec(TimeSeriesReportSpec p_spec)
    {
      // spec
      m_spec = p_spec;
    }
    public TimeSeriesReportSpec getSpec()
    {
      return m_spec;
    }
    
    private View m_view;
    public void setView(View p_view)
    {
      // view
      m_view = p_view;
    }
    public View getView()
    {
      return m_view;
    }
    
    private String m_errorMessage;
    public void setErrorMessage(String p_errorMessage)
    {
      // errorMessage
      m_errorMessage = p_errorMessage;
    }
    public String getErrorMessage()
    {
      return m_errorMessage;
    }
    
    private Map<String,String> m_context;
    public void setContext(Map<String,String> p_context)
    {
      // context
      m_context = p_context;
    }
    public Map<String,String> getContext()
    {
      return m_context;
    }
    
  }
  public interface Intf
    extends ReportsBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  // Captures the six arguments and defers rendering until renderTo is called; renderTo goes
  // through render, so the writer is flushed afterwards.
  public org.jamon.Renderer makeRenderer(final DbCluster p_cluster, final DbService p_service, final TimeSeriesReportSpec p_spec, final View p_view, final String p_errorMessage, final Map<String,String> p_context)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, p_cluster, p_service, p_spec, p_view, p_errorMessage, p_context);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final DbCluster p_cluster, final DbService p_service, final TimeSeriesReportSpec p_spec, final View p_view, final String p_errorMessage, final Map<String,String> p_context)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_cluster, p_service, p_spec, p_view, p_errorMessage, p_context);
    // Flushing after the unflushed render is the only difference from renderNoFlush.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbCluster p_cluster, final DbService p_service, final TimeSeriesReportSpec p_spec, final View p_view, final String p_errorMessage, final Map<String,String> p_context)
    throws java.io.IOException
  {
    // All arguments must be stored before constructImpl, because the impl constructor copies them
    // into final fields; values set afterwards would not reach this rendering.
    ImplData implData = getImplData();
    implData.setCluster(p_cluster);
    implData.setService(p_service);
    implData.setSpec(p_spec);
    implData.setView(p_view);
    implData.setErrorMessage(p_errorMessage);
    implData.setContext(p_context);
    
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset is reached only after the impl has finished writing; an IOException from the impl
    // skips it.
    reset();
  }
  // Used when another template wraps this one: every argument except the cluster is fixed now, and
  // the parent supplies the writer and the cluster when it calls renderChild.
  public ReportsBase.ParentRenderer makeParentRenderer(final DbService p_service, final TimeSeriesReportSpec p_spec, final View p_view, final String p_errorMessage, final Map<String,String> p_context)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(final Writer jamonWriter, final DbCluster p_cluster) throws IOException
      {
        TimeSeriesReport.this.renderNoFlush(jamonWriter, p_cluster, p_service, p_spec, p_view, p_errorMessage, p_context);
      }
    };
  }
  
}
