/*
 * Jamon template proxy for the MR usage report page. It stores the cluster, service, model and
 * error message in its ImplData, then asks the TemplateManager for an implementation and renders
 * it. Callers can render at once, wrap the arguments in a Renderer for later output, or get a
 * ParentRenderer that receives the cluster from the enclosing layout. reset() clears the stored
 * arguments after each render, so every call must supply them again.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.reports.MRUsageReportModel;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;

/**
 * The annotation records the required and optional arguments and the inherited methods of this
 * template. The TemplateManager uses it to match this proxy with its implementation.
 */
@org.jamon.annotations.Template(signature="66F928CCC2336F7643EB144E62FB8741", requiredArguments={@org.jamon.annotations.Argument(name="cluster", type="DbCluster"), @org.jamon.annotations.Argument(name="service", type="DbService"), @org.jamon.annotations.Argument(name="model", type="MRUsageReportModel"), @org.jamon.annotations.Argument(name="errorMessage", type="String")}, methods={@org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="title"), @org.jamon.annotations.Method(name="renderTitleBreadcrumbs", requiredArguments={@org.jamon.annotations.Argument(name="title", type="String"), @org.jamon.annotations.Argument(name="service", type="DbService"), @org.jamon.annotations.Argument(name="nameservice", type="String"), @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>")})}, optionalArguments={@org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String")}, inheritanceDepth=4)
public class MRUsage
  extends ReportsBase
{
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Finds the implementation's (TemplateManager, ImplData) constructor by reflection. Runtime
  // exceptions pass through unchanged; checked ones such as a missing constructor are wrapped in
  // RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return (AbstractTemplateImpl)p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  // Default implementation class, built with the same template manager and argument holder.
  protected AbstractTemplateImpl constructImpl() { return new MRUsageImpl(getTemplateManager(), getImplData()); }
  
  public MRUsage(TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected MRUsage(String p_path) { super(p_path); }
  
  public MRUsage() {
    super("/com/wellerix/server/web/reports/MRUsage");
  }
  
  // Captures the arguments without rendering. The template runs and flushes only when renderTo is
  // called.
  public Renderer makeRenderer(DbCluster p_cluster, DbService p_service, MRUsageReportModel p_model, String p_errorMessage) {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        MRUsage.this.render(jamonWriter, p_cluster, p_service, p_model, p_errorMessage);
      }
    };
  }
  
  public void render(Writer jamonWriter, DbCluster p_cluster, DbService p_service, MRUsageReportModel p_model, String p_errorMessage)
    throws IOException
  {
    renderNoFlush(jamonWriter, p_cluster, p_service, p_model, p_errorMessage);
    jamonWriter.flush();
  }
  
  // The setters must run before constructImpl, because the implementation copies its fields from
  // ImplData in its constructor. The setCluster call comes from the inherited
  // ReportsBase.ImplData.
  public void renderNoFlush(Writer jamonWriter, DbCluster p_cluster, DbService p_service, MRUsageReportModel p_model, String p_errorMessage)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setCluster(p_cluster);
    implData.setService(p_service);
    implData.setModel(p_model);
    implData.setErrorMessage(p_errorMessage);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments, so values from one render do not leak into the next.
    reset();
  }
  
  // The cluster is left open here and supplied by the parent layout when it renders its child
  // section.
  public ParentRenderer makeParentRenderer(DbService p_service, MRUsageReportModel p_model, String p_errorMessage) {
    return new ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter, DbCluster p_cluster)
        throws IOException
      {
        MRUsage.this.renderNoFlush(jamonWriter, p_cluster, p_service, p_model, p_errorMessage);
      }
    };
  }
  
  // Holds the arguments for one render. Fields stay null until the setters run, and the
  // implementation reads them through the getters.
  public static class ImplData
    extends ReportsBase.ImplData
  {
    private DbService m_service;
    private MRUsageReportModel m_model;
    
    public void setService(DbService service) { this.m_service = service; }
    public DbService getService() {
      return this.m_service;
    }
    public void setModel(MRUsageReportModel model) { this.m_model = model; }
    public MRUsageReportModel getModel() {
      return this.m_model;
    }
    private String m_errorMessage;
    public void setErrorMessage(String p_errorMessage) { this.m_errorMessage = p_errorMessage; }
    public String getErrorMessage() {
      return this.m_errorMessage;
    }
  }
  
  public static abstract interface Intf extends ReportsBase.Intf
  {
    public abstract void renderNoFlush(Writer paramWriter)
      throws IOException;
  }
}
