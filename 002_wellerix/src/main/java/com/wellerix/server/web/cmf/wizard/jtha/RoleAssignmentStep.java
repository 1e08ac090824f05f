/*
 * Proxy for the role-assignment wizard step, rendered by RoleAssignmentStepImpl. It takes no
 * template arguments, so every render path carries only the writer. render flushes after
 * renderNoFlush, and makeRenderer defers render until renderTo is called. makeParentRenderer lets
 * an enclosing template call renderNoFlush without a flush.
 */
package com.wellerix.server.web.cmf.wizard.jtha;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Template;

@Template(signature="CD48032561BF10876BA44713BE51357C", inheritanceDepth=1)
public class RoleAssignmentStep extends WizardStepBase
{
  public RoleAssignmentStep(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected RoleAssignmentStep(String p_path)
  {
    super(p_path);
  }

  public RoleAssignmentStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/jtha/RoleAssignmentStep");
  }

  /**
   * Empty because the step declares no arguments beyond those of WizardStepBase.ImplData.
   */
  public static class ImplData
    extends com.wellerix.server.web.cmf.wizard.WizardStepBase.ImplData
  {
  }

  public static interface Intf
    extends com.wellerix.server.web.cmf.wizard.WizardStepBase.Intf
  {

    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;

  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Builds a named implementation class by reflection, so that class needs a public
      // (TemplateManager, ImplData) constructor; a checked failure is rethrown wrapped in
      // RuntimeException.
      return p_class.getConstructor(new Class [] {TemplateManager.class, ImplData.class}).newInstance(new Object [] {getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new RoleAssignmentStepImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter);
      }
    };
  }

  public void render(final Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // Unlike RemoveStep, there is nothing to store in ImplData first, so the implementation is
    // requested straight away.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after the implementation has finished writing; if writing throws, it is not
    // reached.
    reset();
  }

  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer()
    {
      protected void renderChild(final Writer jamonWriter)
        throws IOException
      {
        RoleAssignmentStep.this.renderNoFlush(jamonWriter);
      }
    };
  }

}
