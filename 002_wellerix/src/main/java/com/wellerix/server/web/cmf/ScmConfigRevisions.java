/*
 * Proxy for the SCM configuration-history settings page. Callers set arguments, including an
 * optional TimeControlModel, which are held in an ImplData until a render. Rendering asks the
 * TemplateManager to build ScmConfigRevisionsImpl from that data and lets the impl write the page.
 * The proxy is then reset, and render also flushes the writer. It sits under SettingsBase, so its
 * layout and its inherited arguments come from there.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Metadata read by Jamon: the inherited optional arguments plus timeControlModel, and the
 * overridable methods, three template levels down the chain.
 */
@org.jamon.annotations.Template(signature="BCADF8FFC3C1C778F97E1A40085DF211", optionalArguments={@org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String"), @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel")}, methods = {@org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="title")}, inheritanceDepth=3)
public class ScmConfigRevisions
  extends com.wellerix.server.web.cmf.SettingsBase
{
  public ScmConfigRevisions(org.jamon.TemplateManager p_manager)
  { super(p_manager); }


  protected ScmConfigRevisions(String p_path)
  { super(p_path); }


  public ScmConfigRevisions()
  { super("/com/wellerix/server/web/cmf/ScmConfigRevisions"); }


  // Argument holder read by the impl; it extends SettingsBase's holder with the time control
  // model.
  public static class ImplData
    extends com.wellerix.server.web.cmf.SettingsBase.ImplData
  {

    private com.wellerix.server.web.common.TimeControlModel m_timeControlModel;
    public void setTimeControlModel(com.wellerix.server.web.common.TimeControlModel p_timeControlModel)
    {
      m_timeControlModel= p_timeControlModel;
      // Marks the argument as explicitly supplied, even when the value given is null, so the impl
      // will not apply its default.
      m_timeControlModel__IsNotDefault = true;
    }
    public com.wellerix.server.web.common.TimeControlModel getTimeControlModel()
    { return m_timeControlModel; }
    private boolean m_timeControlModel__IsNotDefault;
    public boolean getTimeControlModel__IsNotDefault()
    { return m_timeControlModel__IsNotDefault; }

  }
  public interface Intf
    extends com.wellerix.server.web.cmf.SettingsBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
  // Creates this class's own ImplData, which is what lets the downcast in getImplData succeed.
  @SuppressWarnings("unchecked")
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  { return new ImplData(); }

  @SuppressWarnings("unchecked")
  public ImplData getImplData()
  { return (ImplData) super.getImplData(); }

  protected com.wellerix.server.web.common.TimeControlModel timeControlModel;

  // Stores the model in the current ImplData for the next render and returns this, so setters can
  // be chained before render.
  public final ScmConfigRevisions setTimeControlModel(com.wellerix.server.web.common.TimeControlModel p_timeControlModel)
  {
    getImplData().setTimeControlModel(p_timeControlModel);
    return this;
  }


  // Builds an impl through its (TemplateManager, ImplData) constructor. Runtime exceptions raised
  // before the constructor runs pass through unchanged. Checked exceptions are wrapped in
  // RuntimeException, including anything the constructor throws, because reflection wraps that
  // first.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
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
  { return new ScmConfigRevisionsImpl(getTemplateManager(), getImplData()); }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      { ScmConfigRevisions.this.render(jamonWriter); }
    };
  }

  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // Each render builds a new impl from the current arguments. The reset afterwards runs only if
    // rendering succeeds, and it clears the arguments for the next use.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public com.wellerix.server.web.cmf.SettingsBase.ParentRenderer makeParentRenderer()
  {
    // Lets the SettingsBase layout render this page's content as its child, without flushing the
    // writer.
    return new com.wellerix.server.web.cmf.SettingsBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      { ScmConfigRevisions.this.renderNoFlush(jamonWriter); }
    };
  }

}
