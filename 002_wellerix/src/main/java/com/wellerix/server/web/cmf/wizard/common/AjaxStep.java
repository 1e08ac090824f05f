/*
 * Jamon proxy for a wizard step template that extends WizardStepBase and needs one String
 * argument, title. Each render call stores title in ImplData and has the template manager build
 * the implementation from that data. It then writes the output and resets the data, and render
 * also flushes. makeRenderer puts off a full render with a captured title. makeParentRenderer
 * returns a ParentRenderer whose renderChild writes this template without flushing, for a template
 * that wraps it. ImplData extends WizardStepBase's ImplData, so the base template's data and the
 * title live in one object.
 */
package com.wellerix.server.web.cmf.wizard.common;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

@org.jamon.annotations.Template (
  signature = "76B4F1D7586D5B459EF23DB1209F254E",
  inheritanceDepth = 1,
  requiredArguments =
  {
    @org.jamon.annotations.Argument(name = "title", type = "String")
  }
)
public class AjaxStep
  extends WizardStepBase
{
  public AjaxStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AjaxStep(String p_path)
  {
    super(p_path);
  }

  public AjaxStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/common/AjaxStep");
  }

  public static class ImplData extends com.wellerix.server.web.cmf.wizard.WizardStepBase.ImplData
  {

    // title { String }
    private String m_title;
    /**
     * Holds the required title until the implementation constructor copies it out.
     */
    public void setTitle(String p_title)
    {
      m_title = p_title;
    }
    public String getTitle()
    {
      return m_title;
    }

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

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Same reflective construction as the other proxies: a (TemplateManager, ImplData)
      // constructor is required, and checked failures become RuntimeException.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.wizard.common.AjaxStepImpl(getTemplateManager(), getImplData());
  }

  // renderer
  public org.jamon.Renderer makeRenderer(
    final String title)
  {
    return new org.jamon.AbstractRenderer() {
        public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
        {
          // The title is captured when the renderer is made and passed on each renderTo call.
          AjaxStep.this.render(
            jamonWriter,
            title);
        }
      };
  }

  // render
  public void render(
    java.io.Writer jamonWriter,
    final String title
  ) throws java.io.IOException
  {
    renderNoFlush(
      jamonWriter,
      title);
    jamonWriter.flush();
  }

  // renderNoFlush
  public void renderNoFlush(
    java.io.Writer jamonWriter,
    final String title
  ) throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The title has to be set before constructImpl, because the implementation reads it from
    // ImplData in its constructor.
    implData.setTitle(title);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
);
    // Resetting after the write means the next render must supply its own title.
    reset();
  }

  // makeParentRenderer
  public ParentRenderer makeParentRenderer(
    final String title)
  {
    return new ParentRenderer() {
      protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException
      {
        // This calls renderNoFlush, not render, so the enclosing template decides when the writer
        // is flushed.
        AjaxStep.this.renderNoFlush(
          jamonWriter,
          title);
      }
    };
  }

  public static interface Intf
    extends com.wellerix.server.web.cmf.wizard.WizardStepBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
