/*
 * Jamon template proxy for the inspector results page, rendered inside the SimpleBase layout. Its
 * single argument, merge, is null when InspectorController handles a command that did not succeed.
 * renderNoFlush stores the merge in ImplData, has the TemplateManager build
 * InspectorResultPageImpl (or a substitute class), writes the page and calls reset().
 * makeParentRenderer lets the layout drive rendering of this page as its body.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.inspector.InspectorMerge;
import com.wellerix.server.web.common.SimpleBase;

import java.io.Writer;

@org.jamon.annotations.Template(
    signature="691914FCAF3E3A6887D304AE9B68F9FD",
    requiredArguments=
      @org.jamon.annotations.Argument(name="merge", type="InspectorMerge"),
    methods={
      @org.jamon.annotations.Method(name="bodyclass"),
      @org.jamon.annotations.Method(name="renderTitleBar"),
      @org.jamon.annotations.Method(name="pageclass"),
      @org.jamon.annotations.Method(name="title") },
    optionalArguments={
      @org.jamon.annotations.Argument(name="pageId", type="String"),
      @org.jamon.annotations.Argument(name="pageClass", type="String"),
      @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
      @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
      @org.jamon.annotations.Argument(name="bodyClass", type="String"),
      @org.jamon.annotations.Argument(name="selectedAppTab", type="String") },
    inheritanceDepth = 2)
public class InspectorResultPage
  extends SimpleBase
{

  // The manager supplied here resolves and builds the implementation at render time.
  public InspectorResultPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected InspectorResultPage(String p_path)
  {
    super(p_path);
  }

  public InspectorResultPage()
  {
    // The path identifies this template to the TemplateManager.
    super("/com/wellerix/server/web/cmf/InspectorResultPage");
  }

  // Carries the merge, together with the layout's optional arguments inherited from the parent
  // ImplData.
  public static class ImplData
    extends SimpleBase.ImplData
  {
    private InspectorMerge m_merge;
    public void setMerge(InspectorMerge p_merge)
    {
      m_merge = p_merge;
    }

    public InspectorMerge getMerge()
    {
      return m_merge;
    }

  }

  // Ensures the base class creates this ImplData type, which the cast in getImplData depends on.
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

  // Reflective construction for a substitute implementation class. Runtime exceptions are rethrown
  // as they are, and checked ones are wrapped.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor( new Class<?>[] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance( new Object[] { getTemplateManager(), getImplData() } );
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
    return new InspectorResultPageImpl(getTemplateManager(), getImplData());
  }

  // Used by InspectorController: the returned renderer writes and flushes the page each time
  // renderTo is called.
  public org.jamon.Renderer makeRenderer(InspectorMerge p_merge)
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(Writer p_writer) throws java.io.IOException
      {
        render(p_writer, p_merge);
      }
    };
  }

  public void render(final Writer jamonWriter, InspectorMerge p_merge)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_merge);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter, InspectorMerge p_merge)
    throws java.io.IOException
  {
    // The merge has to be set before constructImpl, because the implementation copies it in its
    // constructor. reset() then drops it.
    ImplData implData = getImplData();
    implData.setMerge(p_merge);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // The layout calls renderChild where the page body belongs, passing the captured merge on.
  public SimpleBase.ParentRenderer makeParentRenderer(final InspectorMerge p_merge)
  {
    return new ParentRenderer()
    {

      @Override
      protected void renderChild(final Writer jamonWriter) throws java.io.IOException
      {
        InspectorResultPage.this.renderNoFlush(jamonWriter, p_merge);
      }
    };
  }

  public interface Intf
    extends SimpleBase.Intf
  {

    void renderNoFlush(final Writer jamonWriter)
      throws java.io.IOException;

  }
}
