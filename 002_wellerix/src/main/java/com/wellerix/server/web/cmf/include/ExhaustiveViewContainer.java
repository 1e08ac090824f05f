/*
 * Jamon template proxy for a page section that lists charts views, with three required arguments:
 * the views, a string context map and a time-control model. renderNoFlush() stores the arguments
 * in ImplData, asks the TemplateManager for an ExhaustiveViewContainerImpl built over that data,
 * lets it write, then resets. render() adds a flush, and makeRenderer() captures the arguments for
 * a later render.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.TimeControlModel;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
  signature="9B1039CD6AC414BE8163E8F828F947BA",
  requiredArguments= {
    @Argument(name = "views", type = "ImmutableList<View>"),
    @Argument(name = "context", type = "Map<String,String>"),
    @Argument(name = "timeControlModel", type = "TimeControlModel")})
public class ExhaustiveViewContainer
  extends AbstractTemplateProxy
{
  public ExhaustiveViewContainer(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ExhaustiveViewContainer(String p_path)
  {
    super(p_path);
  }

  public ExhaustiveViewContainer()
  {
    super("/com/wellerix/server/web/cmf/include/ExhaustiveViewContainer");
  }

  // Carries the three render arguments from the proxy to the impl constructor, which reads them
  // through the getters.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    private ImmutableList<View> m_views;
    private Map<String,String> m_context;
    private TimeControlModel m_timeControlModel;

    public void setViews(ImmutableList<View> views)
    {
      m_views = views;
    }

    public ImmutableList<View> getViews()
    {
      return m_views;
    }

    public void setContext(Map<String,String> context)
    {
      m_context = context;
    }

    public Map<String,String> getContext()
    {
      return m_context;
    }

    public void setTimeControlModel(TimeControlModel timeControlModel)
    {
      m_timeControlModel = timeControlModel;
    }

    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
  }

  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ExhaustiveViewContainer.ImplData();
  }

  @Override
  public ExhaustiveViewContainer.ImplData getImplData()
  {
    return (ExhaustiveViewContainer.ImplData) super.getImplData();
  }

  // Reflective path: finds the impl class's (TemplateManager, ImplData) constructor and calls it
  // with this proxy's data. Runtime exceptions are rethrown as they are, and checked ones are
  // wrapped in a RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { TemplateManager.class, ExhaustiveViewContainer.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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

  // Direct path that builds ExhaustiveViewContainerImpl without reflection, over the same manager
  // and data.
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new ExhaustiveViewContainerImpl(getTemplateManager(), getImplData());
  }

  // The arguments are captured now and passed unchanged to render() whenever renderTo() is called,
  // so that call also flushes the writer.
  public Renderer makeRenderer(final ImmutableList<View> views, final Map<String,String> context, final TimeControlModel timeControlModel)
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(final Writer jamonWriter) throws IOException
      {
        ExhaustiveViewContainer.this.render(jamonWriter, views, context, timeControlModel);
      }
    };
  }

  public void render(final Writer jamonWriter, final ImmutableList<View> views, final Map<String,String> context, final TimeControlModel timeControlModel) throws IOException
  {
    renderNoFlush(jamonWriter, views, context, timeControlModel);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter, final ImmutableList<View> views, final Map<String,String> context, final TimeControlModel timeControlModel) throws IOException
  {
    ExhaustiveViewContainer.ImplData implData = getImplData();
    // These setters must run before constructImpl, because the impl reads its fields from ImplData
    // only at construction.
    implData.setViews(views);
    implData.setContext(context);
    implData.setTimeControlModel(timeControlModel);
    ExhaustiveViewContainer.Intf instance = (ExhaustiveViewContainer.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets after writing, so arguments from this call are not kept for the next render.
    reset();
  }
}
