/*
 * Jamon template proxy for a wizard step built on WizardStepBase that takes no arguments of its
 * own. Rendering asks the TemplateManager to build an implementation from the shared ImplData and
 * writes through it; render flushes afterwards, renderNoFlush does not. makeParentRenderer lets
 * WizardStepBase's layout wrap this step by calling back into renderNoFlush for the child content.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

/**
 * Jamon template for a step that confirms management service restart.
 */
@org.jamon.annotations.Template(
  signature="CD48032561BF10876BA44713BE51357C",
  inheritanceDepth=1)
public class ConfirmRestartMgmtStep extends WizardStepBase
{
  public ConfirmRestartMgmtStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ConfirmRestartMgmtStep(String p_path)
  {
    super(p_path);
  }

  public ConfirmRestartMgmtStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/service/ConfirmRestartMgmtStep");
  }

  /**
   * Adds no fields; its only arguments are those declared by WizardStepBase.ImplData.
   */
  public static class ImplData extends WizardStepBase.ImplData
  {
  }

  public interface Intf
    extends WizardStepBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ConfirmRestartMgmtStep.ImplData();
  }

  @Override
  public ConfirmRestartMgmtStep.ImplData getImplData()
  {
    return (ConfirmRestartMgmtStep.ImplData) super.getImplData();
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflectively calls the (TemplateManager, ImplData) constructor. Runtime exceptions are
      // rethrown as they are, and checked reflection failures are wrapped in RuntimeException.
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ConfirmRestartMgmtStep.ImplData.class })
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

  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ConfirmRestartMgmtStepImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ConfirmRestartMgmtStep.this.render(jamonWriter
          );
      }
    };
  }

  public void render(java.io.Writer jamonWriter
    )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter
      );
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter
    )
    throws java.io.IOException
  {
    // reset is reached only if the write completes without an exception.
    ConfirmRestartMgmtStep.Intf instance = (ConfirmRestartMgmtStep.Intf)
      getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public WizardStepBase.ParentRenderer makeParentRenderer()
  {
    // renderChild uses renderNoFlush, so the child content never flushes on its own and the parent
    // decides when to flush.
    return new WizardStepBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ConfirmRestartMgmtStep.this.renderNoFlush(jamonWriter
          );
      }
    };
  }
}
