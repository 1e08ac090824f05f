/*
 * Jamon template proxy for a host's instance-history page, built on HostBase. Its two required
 * arguments are the host and a fixed list of filters. render and renderNoFlush put them into the
 * shared ImplData, let the TemplateManager build the implementation from it, write the page, and
 * call reset(). makeParentRenderer fixes the filters now and takes the host later from a HostBase
 * parent.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.filter.Filter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature="302C1246CE11A81EAC53BB50C10A8F8A", inheritanceDepth=4, requiredArguments={@Argument(name="host", type="DbHost"),@Argument(name="staticFilters", type="List<Filter>")}, optionalArguments={@Argument(name="pageId", type="String"),@Argument(name="pageClass", type="String"),@Argument(name="loggedIn", type="boolean"),@Argument(name="allowNoLicense", type="boolean"),@Argument(name="selectedPathType", type="CmfPath.Type"),@Argument(name="timeControlModel", type="TimeControlModel"),@Argument(name="bodyClass", type="String"),@Argument(name="selectedAppTab", type="String")}, methods={@Method(name="bodyclass"),@Method(name="renderTitleBar"),@Method(name="pageclass"),@Method(name="title")})
public class HostInstanceHistory
  extends HostBase
{
  
  // Carries the static filter list alongside the host held by HostBase.ImplData; both are copied
  // by the implementation when it is constructed.
  public static class ImplData
    extends HostBase.ImplData
  {
    
    public void setStaticFilters(List<Filter> staticFilters)
    {
      m_staticFilters = staticFilters;
    }
    
    public List<Filter> getStaticFilters() { return m_staticFilters; }
    private List<Filter> m_staticFilters;
  }
  
  // Contract for the implementation the TemplateManager builds; renderNoFlush writes the page
  // without flushing.
  public static abstract interface Intf
    extends HostBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  public HostInstanceHistory(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected HostInstanceHistory(String p_path)
  {
    super(p_path);
  }
  
  // Default constructor; binds the proxy to this template's path under the cmf web package.
  public HostInstanceHistory()
  {
    super("/com/wellerix/server/web/cmf/HostInstanceHistory");
  }
  
  // Defers rendering: the returned Renderer holds the host and filters and calls render only when
  // renderTo runs.
  public Renderer makeRenderer(DbHost host, List<Filter> staticFilters) {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException
      {
        HostInstanceHistory.this.render(jamonWriter, host, staticFilters);
      }
    };
  }
  
  // Renders, then flushes the writer so all output is pushed through before returning.
  public void render(Writer jamonWriter, DbHost host, List<Filter> staticFilters) throws IOException {
    renderNoFlush(jamonWriter, host, staticFilters);
    jamonWriter.flush();
  }
  
  // The arguments must be set before constructImpl, since the implementation reads ImplData when
  // built; reset() afterwards drops them so the proxy can be reused.
  public void renderNoFlush(Writer jamonWriter, DbHost host, List<Filter> staticFilters) throws IOException {
    ImplData implData = getImplData();
    implData.setHost(host);
    implData.setStaticFilters(staticFilters);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Lets a HostBase-derived parent render this page as its child: the parent passes the writer and
  // host, and output goes out without a flush.
  public HostBase.ParentRenderer makeParentRenderer(List<Filter> staticFilters)
  {
    return new HostBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter, DbHost host) throws IOException
      {
        HostInstanceHistory.this.renderNoFlush(jamonWriter, host, staticFilters);
      }
    };
  }
  
  // Ensures the proxy's ImplData is this subclass's type, which the cast in getImplData relies on.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Reflectively invokes the (TemplateManager, ImplData) constructor of the given class; runtime
  // exceptions are rethrown as is, checked ones wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try {
      return (AbstractTemplateImpl)p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  // Builds the standard implementation over the same ImplData this proxy filled.
  protected AbstractTemplateImpl constructImpl() {
    return new HostInstanceHistoryImpl(getTemplateManager(), getImplData());
  }
}
