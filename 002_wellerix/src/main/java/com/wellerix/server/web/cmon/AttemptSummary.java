/*
 * Jamon proxy for the AttemptSummary page, a child of the AttemptBase template that adds a logUrls
 * argument. Callers either render directly or get a deferred Renderer from makeRenderer.
 * renderNoFlush stores service, attemptSummary and logUrls in the shared ImplData and asks the
 * TemplateManager for an implementation, which comes from one of the constructImpl methods. It
 * then renders and calls reset. makeParentRenderer lets a template that extends this one supply
 * logUrls while the base template passes service and attemptSummary.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;

import java.util.Map;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Declares the three required arguments and the optional ones inherited from the parent chain,
 * plus the overridable title and bodyclass methods.
 */
@Template(
    signature = "26CFF5A20D10C417A5A2D866F625F232",
    inheritanceDepth = 4,
    requiredArguments = { @Argument(name = "service", type = "DbService"), @Argument(name = "attemptSummary", type = "AttemptSummaryModel"), @Argument(name = "logUrls", type = "Map<String,String>") },
    methods = { @Method(name = "title"), @Method(name = "bodyclass") },
    optionalArguments = { @Argument(name = "timeControlModel", type = "TimeControlModel"), @Argument(name = "loggedIn", type = "boolean"), @Argument(name = "selectedAppTab", type = "String"), @Argument(name = "breadcrumbs", type = "List<Link>"), @Argument(name = "selectedTab", type = "CmfPath.Type") }
)
public class AttemptSummary 
  extends AttemptBase
{
  public AttemptSummary(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected AttemptSummary(String p_path)
  {
    super(p_path);
  }
  
  // Binds the proxy to the template path; the manager uses it to find the implementation.
  public AttemptSummary()
  {
    super("/com/wellerix/server/web/cmon/AttemptSummary");
  }
  // Holds logUrls on top of the service and attemptSummary fields inherited from the AttemptBase
  // data.
  public static class ImplData extends com.wellerix.server.web.cmon.AttemptBase.ImplData
  {
    
    public void setLogUrls(Map<String,String> p_)
    {
      m_logUrls = p_;
    }
    private Map<String,String> m_logUrls;
    public Map<String,String> getLogUrls()
    {
      return m_logUrls;
    }
    
  }
  public interface Intf extends com.wellerix.server.web.cmon.AttemptBase.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  // Makes the base proxy allocate this subclass, so the cast in getImplData always succeeds.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // The reflective path needs the implementation class to have a public (TemplateManager,
  // ImplData) constructor; checked reflection exceptions are wrapped in RuntimeException, and
  // runtime exceptions pass through as they are.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] {  getTemplateManager(), getImplData() });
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
    return new AttemptSummaryImpl(getTemplateManager(), getImplData());
  }
  // Only captures the arguments; nothing is written to ImplData until renderTo runs.
  public org.jamon.Renderer makeRenderer(final DbService service, final AttemptSummaryModel attemptSummary, final Map<String,String> logUrls)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, service, attemptSummary, logUrls);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final DbService service, final AttemptSummaryModel attemptSummary, final Map<String,String> logUrls)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, attemptSummary, logUrls);
    jamonWriter.flush();
  }

  // Arguments must be stored before the implementation is constructed, because its constructor
  // copies them into final fields; reset runs only after that copy and the render are done.
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final AttemptSummaryModel attemptSummary, final Map<String,String> logUrls)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setAttemptSummary(attemptSummary);
    implData.setLogUrls(logUrls);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  // The returned ParentRenderer takes service and attemptSummary from the parent template and adds
  // the logUrls captured here.
  public com.wellerix.server.web.cmon.AttemptBase.ParentRenderer makeParentRenderer(final Map<String,String> logUrls)
  {
    return new com.wellerix.server.web.cmon.AttemptBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter, DbService service, AttemptSummaryModel attemptSummary)
        throws java.io.IOException
      {
        AttemptSummary.this.renderNoFlush(jamonWriter, service, attemptSummary, logUrls);
      }
    };
  }

}
