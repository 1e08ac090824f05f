/*
 * Defines the caller-facing side of the global history page, which takes a TimeControlModel and a
 * list of static filters. render and renderNoFlush store both in the shared ImplData, have the
 * template manager build an implementation bound to that data, render it through the Intf view and
 * then call reset(). GlobalHistorySearchImpl copies the values out of ImplData in its constructor,
 * so they must be set before the implementation is constructed. render adds a flush of the writer,
 * while renderNoFlush and the ParentRenderer path leave flushing to their caller.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.filter.Filter;
import com.wellerix.server.web.common.SimpleBase;
import com.wellerix.server.web.common.TimeControlModel;

import java.util.List;

import org.jamon.annotations.Template;

@Template(
  signature = "CD9A4E06CE5FCF6D74EB21DA2B22D4FB",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "staticFilters", type = "List<Filter>")
  },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")
  },
  inheritanceDepth = 2,
  methods = {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title")
  }
)
public class GlobalHistorySearch
  extends SimpleBase
{
  public GlobalHistorySearch(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected GlobalHistorySearch(String p_path)
  {
    super(p_path);
  }
  
  public GlobalHistorySearch()
  {
    super("/com/wellerix/server/web/cmf/GlobalHistorySearch");
  }
  
  // Adds the two required arguments to the fields inherited from SimpleBase.ImplData. The cast in
  // getImplData holds because makeImplData creates this type.
  public static class ImplData
    extends SimpleBase.ImplData
  {
    private TimeControlModel m_timeControlModel;
    public void setTimeControlModel(TimeControlModel p_timeControlModel) { m_timeControlModel = p_timeControlModel; }
    public TimeControlModel getTimeControlModel() { return m_timeControlModel; }
    
    private List<Filter> m_staticFilters;
    public void setStaticFilters(List<Filter> p_staticFilters) { m_staticFilters = p_staticFilters; }
    public List<Filter> getStaticFilters() { return m_staticFilters; }
  }
  
  public static interface Intf
    extends SimpleBase.Intf
  {
    public abstract void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Looks up a constructor taking (TemplateManager, ImplData) and invokes it with this proxy's
  // data. Checked reflective failures, such as a missing constructor or one that throws, come back
  // wrapped in RuntimeException. Unchecked exceptions are rethrown as they are.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(org.jamon.TemplateManager.class, ImplData.class).newInstance(getTemplateManager(), getImplData());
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
    return new GlobalHistorySearchImpl(getTemplateManager(), getImplData()); 
  }
  
  // The returned Renderer captures both arguments; each renderTo call goes through render and so
  // flushes the writer.
  public org.jamon.Renderer makeRenderer(final TimeControlModel timeControlModel,final List<Filter> staticFilters)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        GlobalHistorySearch.this.render(jamonWriter,timeControlModel,staticFilters); 
      }
    };
  }
  
  // The main render method for this template. Renders template's
  // tree representation to a Writer.
  // @param jamonWriter Writer to render to
  // @param timeControlModel
  // @param staticFilters
  public void render(java.io.Writer jamonWriter,TimeControlModel timeControlModel,List<Filter> staticFilters)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,timeControlModel,staticFilters);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter,TimeControlModel timeControlModel,List<Filter> staticFilters)
    throws java.io.IOException
  {
    final ImplData implData = getImplData();
    
    // Setting the arguments first matters, because constructImpl hands this same ImplData to the
    // implementation's constructor.
    implData.setTimeControlModel(timeControlModel);
    implData.setStaticFilters(staticFilters);
    final org.jamon.AbstractTemplateProxy.Intf impl = getTemplateManager().constructImpl(this);
    Intf instance = (com.wellerix.server.web.cmf.GlobalHistorySearch.Intf) impl;
    instance.renderNoFlush(jamonWriter);
    // Skipped if renderNoFlush throws, as there is no finally block.
    reset();
  }
  
  // renderChild renders this page without flushing, using the two arguments captured here.
  public SimpleBase.ParentRenderer makeParentRenderer(final TimeControlModel timeControlModel,final List<Filter> staticFilters)
  {
    return new SimpleBase.ParentRenderer() {
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        GlobalHistorySearch.this.renderNoFlush(jamonWriter,timeControlModel,staticFilters);
      }
      
    };
  }
  
}
