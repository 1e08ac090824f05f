/*
 * Jamon proxy for the attempt summary template, with three required arguments: a DbService, an
 * AttemptSummaryModel and a map of log URLs. render, renderNoFlush and the Renderer from
 * makeRenderer all end in renderNoFlush. That method copies the arguments into ImplData, has the
 * TemplateManager build the implementation, renders it and then resets. render adds a flush, and
 * makeRenderer defers the whole call until renderTo.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmon.AttemptSummaryModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
  signature="5631811CDFBA7A11846C33B1AFE4574E",
  requiredArguments={ @Argument(name="service", type="DbService"), @Argument(name="model", type="AttemptSummaryModel"), @Argument(name="logUrls", type="Map<String,String>") },
  methods={ @Method(name="renderLogs") }
)
public class AttemptSummary
  extends AbstractTemplateProxy
{
  // Carries the three arguments to AttemptSummaryImpl, which reads each one once in its
  // constructor.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    public void setService(DbService p_service) { m_service = p_service; }
    private DbService m_service;
    public DbService getService() { return m_service; }
    public void setModel(AttemptSummaryModel p_model) { m_model = p_model; }
    private AttemptSummaryModel m_model;
    public AttemptSummaryModel getModel() { return m_model; }
    public void setLogUrls(Map<String,String> p_logUrls) { m_logUrls = p_logUrls; }
    private Map<String,String> m_logUrls;
    public Map<String,String> getLogUrls() { return m_logUrls; }
  }
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  {
    // The cast holds because makeImplData supplies this subclass.
    return (ImplData) super.getImplData();
  }
  
  public AttemptSummary(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected AttemptSummary(String p_path)
  {
    super(p_path);
  }
  
  public AttemptSummary()
  {
    super("/com/wellerix/server/web/cmon/include/AttemptSummary");
  }
  
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // The target class needs a public (TemplateManager, ImplData) constructor. Checked
      // reflection failures are rethrown wrapped in RuntimeException.
      return (AbstractTemplateImpl) p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    // AttemptSummaryImpl is the default implementation built from this proxy's ImplData.
    return new AttemptSummaryImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer(final DbService service, final AttemptSummaryModel model, final Map<String,String> logUrls)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        // Each renderTo call repeats a full render with flush, using the captured arguments.
        AttemptSummary.this.render(jamonWriter, service, model, logUrls);
      }
    };
  }
  
  public void render(Writer jamonWriter, DbService service, AttemptSummaryModel model, Map<String,String> logUrls)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, model, logUrls);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, DbService service, AttemptSummaryModel model, Map<String,String> logUrls)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setModel(model);
    // All three setters must run before constructImpl, since the implementation copies the values
    // at construction.
    implData.setLogUrls(logUrls);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering succeeds. An exception from the implementation skips reset.
    reset();
  }
  
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
}
