/*
 * Proxy side of the Jamon template for the all-health-issues page. Callers set any optional
 * arguments on the proxy, then call render or renderNoFlush with the time control model and the
 * health issues JSON. Those calls store both values in ImplData, ask the template manager for an
 * implementation bound to that ImplData, let it write the page and then reset the proxy. The proxy
 * and the implementation share argument state through ImplData, so each argument must be set
 * before the render call that uses it. makeRenderer and makeParentRenderer wrap the same render
 * path for deferred or nested use.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.TimeControlModel;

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

/**
 * Only timeControlModel and healthIssuesJSON must be passed to render; the optional arguments are
 * set on the proxy beforehand, and the implementation fills in defaults for any left unset.
 */
@Template(signature="1DD54325BF5F3F340DF50464B77C59FB", requiredArguments={ @Argument(name="timeControlModel", type="TimeControlModel"), @Argument(name="healthIssuesJSON", type="String") }, optionalArguments={ @Argument(name="pageId", type="String"), @Argument(name="pageClass", type="String"), @Argument(name="selectedSubTabText", type="String"), @Argument(name="loggedIn", type="boolean"), @Argument(name="allowNoLicense", type="boolean"), @Argument(name="minUpdateIntervalInMS", type="int"), @Argument(name="pageButtons", type="List<MenuItem>"), @Argument(name="bodyClass", type="String"), @Argument(name="selectedAppTab", type="String") }, methods={ @Method(name="bodyclass"), @Method(name="renderTitleBar"), @Method(name="pageclass"), @Method(name="title") }, inheritanceDepth=3)
public class AllHealthIssues
  extends HomeBase
{
  
  protected AllHealthIssues(String p_path)
  {
    super(p_path);
  }
  
  public AllHealthIssues(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public AllHealthIssues()
  {
    super("/com/wellerix/server/web/cmf/AllHealthIssues");
  }
  
  public static class ImplData
    extends HomeBase.ImplData
  {
    /**
     * Holds the JSON text for one render: renderNoFlush writes it and the implementation's
     * constructor reads it.
     */
    private String m_healthIssuesJSON;
    
    public void setHealthIssuesJSON(String p_healthIssuesJSON)
    {
      m_healthIssuesJSON = p_healthIssuesJSON;
    }
    
    public String getHealthIssuesJSON()
    {
      return m_healthIssuesJSON;
    }
  }
  
  public static abstract interface Intf
    extends HomeBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Looks up the (TemplateManager, ImplData) constructor so that a given implementation class
      // can be built with this proxy's manager and argument state. Runtime exceptions pass through
      // unchanged, and checked reflection failures, including a constructor that throws, are
      // wrapped in RuntimeException.
      Constructor<? extends AbstractTemplateImpl> m = p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class });
      return (AbstractTemplateImpl)m.newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  protected AbstractTemplateImpl constructImpl()
  {
    return new AllHealthIssuesImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer(final TimeControlModel timeControlModel, final String healthIssuesJSON)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        AllHealthIssues.this.render(jamonWriter, timeControlModel, healthIssuesJSON);
      }
    };
  }
  
  public void render(Writer jamonWriter, TimeControlModel timeControlModel, String healthIssuesJSON)
    throws IOException
  {
    renderNoFlush(jamonWriter, timeControlModel, healthIssuesJSON);
    // Flushing happens only here, so nested templates that call renderNoFlush can share one writer
    // without forcing output early.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, TimeControlModel timeControlModel, String healthIssuesJSON)
    throws IOException
  {
    ImplData implData = getImplData();
    // The arguments go into ImplData before the implementation is constructed, because its
    // constructor copies them into final fields.
    implData.setTimeControlModel(timeControlModel);
    implData.setHealthIssuesJSON(healthIssuesJSON);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy after writing so that this call's arguments are not reused by the next
    // render.
    reset();
  }
  
  public HomeBase.ParentRenderer makeParentRenderer(final String healthIssuesJSON)
  {
    return new HomeBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter, TimeControlModel timeControlModel)
        throws IOException
      {
        AllHealthIssues.this.renderNoFlush(jamonWriter, timeControlModel, healthIssuesJSON);
      }
    };
  }
}
