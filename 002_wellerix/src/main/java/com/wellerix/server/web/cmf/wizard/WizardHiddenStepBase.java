/*
 * Serves as the handle for a wizard step with two optional text arguments, title and message,
 * which chained setters store with "was set" flags in the nested ImplData. On render the template
 * manager builds an implementation from that data, such as WizardHiddenStepBaseImpl via
 * constructImpl(), which decides what to write from which arguments are null. render flushes the
 * writer afterwards and renderNoFlush does not.
 */
package com.wellerix.server.web.cmf.wizard;

import org.jamon.annotations.Template;

@Template(signature = "A4BEA049DC1E3735D9D2ABE54EC19213", inheritanceDepth = 1, optionalArguments = { @org.jamon.annotations.Argument(name = "title", type = "String"), @org.jamon.annotations.Argument(name = "message", type = "String") })
public class WizardHiddenStepBase extends WizardStepBase
{
  public WizardHiddenStepBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected WizardHiddenStepBase(String p_path)
  {
    super(p_path);
  }

  public WizardHiddenStepBase()
  {
    super("/com/wellerix/server/web/cmf/wizard/WizardHiddenStepBase");
  }

  protected String title;

  protected String message;

  // Both arguments default to null, so leaving one unset or setting it to null gives the same
  // output; the flags matter only to the defaulting step.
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

    private String m_message;

    public void setMessage(String p_message)
    {
      m_message = p_message;
      m_message__IsNotDefault = true;
    }

    public String getMessage()
    {
      return m_message;
    }

    private boolean m_message__IsNotDefault;

    public boolean getMessage__IsNotDefault()
    {
      return m_message__IsNotDefault;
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

  public final WizardHiddenStepBase setTitle(String p_title)
  {
    getImplData().setTitle(p_title);
    return this;
  }

  // Returns this for chaining, e.g. new WizardHiddenStepBase().setMessage("Saving").render(out).
  public final WizardHiddenStepBase setMessage(String p_message)
  {
    getImplData().setMessage(p_message);
    return this;
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflection needs a public constructor taking exactly TemplateManager and
      // WizardHiddenStepBase.ImplData; checked failures become RuntimeException, while unchecked
      // ones are rethrown unchanged.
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
    return new WizardHiddenStepBaseImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        WizardHiddenStepBase.this.render(jamonWriter);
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
    // Not reached if renderNoFlush on the instance throws.
    reset();
  }

  public ParentRenderer makeParentRenderer()
  {
    // The returned ParentRenderer writes this step without flushing; its own render method adds
    // the flush.
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        WizardHiddenStepBase.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
