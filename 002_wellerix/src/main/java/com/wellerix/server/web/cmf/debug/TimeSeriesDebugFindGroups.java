/*
 * Proxy for the first time-series debug page, which takes no required arguments and inherits the
 * optional loggedIn and selectedAppTab arguments from the debug base page. Callers can render it
 * directly: the template manager builds the matching implementation, it writes its output, and the
 * proxy is reset. They can also hand it to a parent layout through makeParentRenderer, and the
 * layout then calls back into renderNoFlush for its body.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(
  signature="23E229FD3BCB9B10FCF93BCAA100BD2A",
  inheritanceDepth=3,
  optionalArguments={@org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
                     @org.jamon.annotations.Argument(name="selectedAppTab", type="String")},
  methods={@org.jamon.annotations.Method(name="title"),
           @org.jamon.annotations.Method(name="bodyclass")}
)
public class TimeSeriesDebugFindGroups
  extends com.wellerix.server.web.cmf.debug.DebugBase
{
  public TimeSeriesDebugFindGroups(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected TimeSeriesDebugFindGroups(String p_path)
  {
    super(p_path);
  }
  
  public TimeSeriesDebugFindGroups()
  {
    super("/com/wellerix/server/web/cmf/debug/TimeSeriesDebugFindGroups");
  }
  
  // Adds no fields; it exists so constructImpl can find an implementation constructor by this
  // exact parameter type.
  public static class ImplData
    extends com.wellerix.server.web.cmf.debug.DebugBase.ImplData
  {
    
  }
  
  public interface Intf
    extends com.wellerix.server.web.cmf.debug.DebugBase.Intf
  {
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;
    
  }
  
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
  
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Builds a caller-chosen implementation class, which must have a public constructor taking a
      // TemplateManager and this ImplData; checked reflection failures are wrapped as unchecked
      // exceptions, and runtime ones pass through unchanged.
      return p_class.getConstructor(
        org.jamon.TemplateManager.class, TimeSeriesDebugFindGroups.ImplData.class)
        .newInstance(
          getTemplateManager(), getImplData());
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
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new TimeSeriesDebugFindGroupsImpl(getTemplateManager(), getImplData());
    }
  
  
  public org.jamon.Renderer makeRenderer()
  {
      return new org.jamon.AbstractRenderer() {
        @Override
        public void renderTo(Writer jamonWriter)
          throws IOException
        {
          render(jamonWriter);
          }
        };
      }
  
  public void render(final Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter
                );
    // Only render flushes; renderNoFlush lets callers embed this output in a larger stream.
    jamonWriter.flush();
    }
  
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // The template manager decides which implementation to build, and reset afterwards replaces
    // the argument data so the proxy can render again.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
      );
    reset();
    }
  
  public com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer makeParentRenderer()
  {
    // The layout writes its own frame and calls renderChild where this page's content belongs.
    return new com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws IOException
      {
        TimeSeriesDebugFindGroups.this.renderNoFlush(jamonWriter
          );
      }
    };
      }
  
}
