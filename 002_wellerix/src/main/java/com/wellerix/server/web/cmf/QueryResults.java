/*
 * Jamon template proxy for a debug page that runs a query and lists its results, built on
 * DebugBase. The page takes four required values: the query text, a type, a qtype and a results
 * list. renderNoFlush stores them in ImplData and only then asks the template manager for a
 * QueryResultsImpl, which copies them in its constructor. makeParentRenderer lets the DebugBase
 * layout drive the page while this template supplies the child content.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.debug.DebugBase;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * requiredArguments lists exactly the four values that renderNoFlush and the renderer factories
 * take; the optional arguments and methods listed are not set by this class.
 */
@Template(signature = "A34509DF7EAA946A50B8B4B75B811F0E", inheritanceDepth = 3, requiredArguments = { @Argument(name = "queryString", type = "String"), @Argument(name = "type", type = "String"), @Argument(name = "qtype", type = "String"), @Argument(name = "results", type = "List<Object>") }, optionalArguments = { @Argument(name = "pageId", type = "String"), @Argument(name = "pageClass", type = "String"), @Argument(name = "loggedIn", type = "boolean"), @Argument(name = "allowNoLicense", type = "boolean"), @Argument(name = "bodyClass", type = "String"), @Argument(name = "selectedAppTab", type = "String") }, methods = { @Method(name = "bodyclass"), @Method(name = "renderTitleBar"), @Method(name = "pageclass"), @Method(name = "title") })
public class QueryResults
  extends DebugBase
{
  public QueryResults(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected QueryResults(String p_path) {
    super(p_path);
  }
  
  public QueryResults() {
    super("/com/wellerix/server/web/cmf/QueryResults");
  }
  
  // Carries the four required values from renderNoFlush to the implementation's constructor. The
  // setters do no checks, but type and qtype must be non-null because QueryResultsImpl calls
  // equals on them.
  public static class ImplData
    extends DebugBase.ImplData
  {
    private String m_queryString;
    
    public void setQueryString(String queryString)
    {
      m_queryString = queryString;
    }
    
    public String getQueryString() {
      return m_queryString;
    }
    
    private String m_type;
    
    public void setType(String type)
    {
      m_type = type;
    }
    
    public String getType() { return m_type; }
    
    private String m_qtype;
    
    public void setQtype(String qtype)
    {
      m_qtype = qtype;
    }
    
    public String getQtype() { return m_qtype; }
    
    private List<Object> m_results;
    
    public void setResults(List<Object> results)
    {
      m_results = results;
    }
    
    public List<Object> getResults() { return m_results; }
  }
  
  public static abstract interface Intf
    extends DebugBase.Intf
  {
    public abstract void renderNoFlush(Writer paramWriter)
      throws IOException;
  }
  
  // Supplies this class's ImplData, so the inherited parent data and the four fields here share
  // one object, and the cast in getImplData holds.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData)super.getImplData();
  }
  
  // Looks up the (TemplateManager, ImplData) constructor reflectively. Runtime exceptions are
  // rethrown as is, and checked reflective ones are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      Constructor<? extends AbstractTemplateImpl> constructor = p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class });
      return (AbstractTemplateImpl)constructor.newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  

  // Direct, non-reflective construction of the default implementation with the current data.
  protected AbstractTemplateImpl constructImpl()
  {
    return new QueryResultsImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments now and defers the work; nothing is written until renderTo, which goes
  // through render and therefore flushes.
  public Renderer makeRenderer(final String queryString, final String type, final String qtype, final List<Object> results)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        QueryResults.this.render(jamonWriter, queryString, type, qtype, results);
      }
    };
  }
  
  // Writes everything through renderNoFlush, then flushes once at the end.
  public void render(Writer jamonWriter, String queryString, String type, String qtype, List<Object> results)
    throws IOException
  {
    renderNoFlush(jamonWriter, queryString, type, qtype, results);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, String queryString, String type, String qtype, List<Object> results)
    throws IOException
  {
    // The setters must run before constructImpl, because the implementation reads these fields
    // only in its constructor. Setting them afterwards would render stale or null values.
    ImplData implData = getImplData();
    implData.setQueryString(queryString);
    implData.setType(type);
    implData.setQtype(qtype);
    implData.setResults(results);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() runs after each render, once the output has been written.
    reset();
  }
  
  // The parent layout calls renderChild at the point where this template's body belongs. The
  // no-flush variant is used so the parent controls flushing.
  public DebugBase.ParentRenderer makeParentRenderer(final String queryString, final String type, final String qtype, final List<Object> results)
  {
    return new DebugBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        QueryResults.this.renderNoFlush(jamonWriter, queryString, type, qtype, results);
      }
    };
  }
}
