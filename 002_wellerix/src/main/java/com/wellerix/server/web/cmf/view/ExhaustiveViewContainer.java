/*
 * Jamon template proxy that renders a container for a list of views. It takes three required
 * arguments: the views, a string context map, and whether the viewer has admin authority.
 * renderNoFlush stores the three values in ImplData, asks the TemplateManager for an
 * implementation bound to it, renders, then resets the proxy. makeRenderer captures the arguments
 * so rendering can wait until a later renderTo call.
 */
package com.wellerix.server.web.cmf.view;

import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature="BF365C8EE232FCBD285846ABE3D0537F"
,requiredArguments={@Argument(name="views", type="ImmutableList<View>"), @Argument(name="context", type="Map<String,String>"), @Argument(name="hasAdminAuthority", type="boolean")}
)
public class ExhaustiveViewContainer
  extends org.jamon.AbstractTemplateProxy
{

  public ExhaustiveViewContainer(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ExhaustiveViewContainer(String p_path)
  {
    super(p_path);
  }

  public ExhaustiveViewContainer()
  {
    super("/com/wellerix/server/web/cmf/view/ExhaustiveViewContainer");
  }

  // Holds the three arguments from the moment renderNoFlush sets them until the implementation
  // reads them. hasAdminAuthority is false until set.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {

    private ImmutableList<View> m_views;
    public void setViews(ImmutableList<View> viewsl)
    {
      m_views = viewsl;
    }
    public ImmutableList<View> getViews()
    {
      return m_views;
    }
    private Map<String,String> m_context;
    public void setContext(Map<String,String> contextl)
    {
      m_context = contextl;
    }
    public Map<String,String> getContext()
    {
      return m_context;
    }
    private boolean m_hasAdminAuthority;
    public void setHasAdminAuthority(boolean hasAdminAuthorityl)
    {
      m_hasAdminAuthority = hasAdminAuthorityl;
    }
    public boolean getHasAdminAuthority()
    {
      return m_hasAdminAuthority;
    }
  }

  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
      ;

  }

  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Calls the implementation's (TemplateManager, ImplData) constructor by reflection. Runtime
  // exceptions are rethrown as they are; checked ones are wrapped in RuntimeException.
  @Override public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(getTemplateManager(), getImplData());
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

  // Direct path that builds ExhaustiveViewContainerImpl without reflection, sharing this proxy's
  // ImplData.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ExhaustiveViewContainerImpl(getTemplateManager(), getImplData());
  }

  // The returned renderer keeps the arguments in captured final variables. Each renderTo call
  // renders and flushes with those same values.
  public org.jamon.Renderer makeRenderer(final ImmutableList<View> views, final Map<String,String> context, final boolean hasAdminAuthority)
  {
    return new org.jamon.AbstractRenderer() {

      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ExhaustiveViewContainer.this.render(jamonWriter, views, context, hasAdminAuthority);
      }

    }
    ;
  }

  public void render(final java.io.Writer jamonWriter, final ImmutableList<View> views, final Map<String,String> context, final boolean hasAdminAuthority)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, views, context, hasAdminAuthority);
    // Flushes after rendering; call renderNoFlush instead when nesting inside another template's
    // output.
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final ImmutableList<View> views, final Map<String,String> context, final boolean hasAdminAuthority)
    throws java.io.IOException
  {
    // The arguments go into ImplData before constructImpl because the implementation is built from
    // that ImplData. reset afterwards returns the proxy to a fresh state for its next render.
    ImplData implData = getImplData();
    implData.setViews(views);
    implData.setContext(context);
    implData.setHasAdminAuthority(hasAdminAuthority);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
