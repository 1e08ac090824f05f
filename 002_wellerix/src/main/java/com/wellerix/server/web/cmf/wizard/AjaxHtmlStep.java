/*
 * Jamon template proxy for a wizard step that shows a title beside a spinner. Callers set the
 * optional title through setTitle, which stores it in ImplData along with a flag saying it was
 * set. render or renderNoFlush then asks the TemplateManager for the implementation, renders it
 * and calls reset. When this step sits inside a WizardStepBase layout, makeParentRenderer supplies
 * the hook that renders it.
 */
package com.wellerix.server.web.cmf.wizard;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Template for generating a step that shows a spinner and the title in
 * wizards. Extends {@link WizardStepBase}.
 */
@Template(
  signature = "0DE5BED199D272121E441361A9918B08",
  inheritanceDepth = 1,
  optionalArguments = @Argument(name = "title", type = "String")
)
public class AjaxHtmlStep
  extends WizardStepBase
{

  protected String title;


  public AjaxHtmlStep(TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected AjaxHtmlStep(String p_path)
  {
    super(p_path);
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public static class ImplData extends WizardStepBase.ImplData
  {
    private String m_title;
    public void setTitle(String p_title)
    {
      m_title = p_title;
      // AjaxHtmlStepImpl checks this flag and substitutes its default title only while it is
      // false, so an explicitly set null title still counts as set.
      m_title__IsNotDefault = true;
    }
    public String getTitle()
    {
      return m_title;
    }
    private boolean m_title__IsNotDefault;
    public boolean getTitle__IsNotDefault()
    {
      return m_title__IsNotDefault;
    }
  }
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  /**
   * Returns this so calls can be chained before rendering.
   */
  public final AjaxHtmlStep setTitle(String p_title)
  {
    getImplData().setTitle(p_title);
    return this;
  }
  
  public AjaxHtmlStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/AjaxHtmlStep");
  }
  
  
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // The given class must declare a public (TemplateManager, ImplData) constructor. Checked
      // reflection failures are wrapped in RuntimeException, and runtime exceptions pass through
      // unchanged.
      return p_class.getConstructor(TemplateManager.class, ImplData.class).newInstance(getTemplateManager(), getImplData());
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }
  
  protected AbstractTemplateImpl constructImpl()
  {
    return new AjaxHtmlStepImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        AjaxHtmlStep.this.render(jamonWriter);
      }
    };
  }
  
  public void render(Writer jamonWriter)
    throws IOException
  {
    // renderNoFlush does the work; only this outer entry point flushes, so nested renders leave
    // flushing to the caller.
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // The cast requires whatever implementation the manager builds for this proxy to implement
    // Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only after a render completes; an IOException from the implementation skips it.
    reset();
  }
  
  
  public WizardStepBase.ParentRenderer makeParentRenderer()
  {
    return new WizardStepBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        // Renders without flushing so the parent layout can keep writing to the same writer.
        AjaxHtmlStep.this.renderNoFlush(jamonWriter);
      }
    };
  }
  
  public interface Intf
    extends WizardStepBase.Intf
  {
    
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
}
