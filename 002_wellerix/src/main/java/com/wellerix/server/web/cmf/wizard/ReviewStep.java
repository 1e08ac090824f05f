/*
 * Serves as the handle for the review wizard step, whose one optional argument, title, is set
 * through a chained setter and kept with a "was set" flag in the nested ImplData. Rendering has
 * the template manager build an implementation from that data, such as ReviewStepImpl via
 * constructImpl(), and render adds a flush that renderNoFlush leaves out.
 */
package com.wellerix.server.web.cmf.wizard;

import org.jamon.annotations.Template;

@Template(signature = "0DE5BED199D272121E441361A9918B08", inheritanceDepth = 1, optionalArguments = { @org.jamon.annotations.Argument(name = "title", type = "String") })
public class ReviewStep extends WizardStepBase
{
  public ReviewStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ReviewStep(String p_path)
  {
    super(p_path);
  }

  public ReviewStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/ReviewStep");
  }

  protected String title;

  // setTitle always raises the flag, so even setTitle(null) stops ReviewStepImpl from applying its
  // default label.
  public static class ImplData extends com.wellerix.server.web.cmf.wizard.WizardStepBase.ImplData
  {
    private String m_title;

    public void setTitle(String p_title)
    {
      m_title = p_title;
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

  public interface Intf extends com.wellerix.server.web.cmf.wizard.WizardStepBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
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

  public final ReviewStep setTitle(String p_title)
  {
    getImplData().setTitle(p_title);
    return this;
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Needs a public constructor taking exactly TemplateManager and ReviewStep.ImplData; checked
      // reflection failures are wrapped in RuntimeException, unchecked ones pass through as they
      // are.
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

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ReviewStepImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ReviewStep.this.render(jamonWriter);
      }
    };
  }

  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only if rendering returned normally.
    reset();
  }

  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ReviewStep.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
