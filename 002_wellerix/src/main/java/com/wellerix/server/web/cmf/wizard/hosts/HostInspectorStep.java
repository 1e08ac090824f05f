/*
 * Provides the caller-facing handle for the host inspector wizard step. Callers build it,
 * optionally with a TemplateManager, then render it. The manager chooses the implementation class,
 * which this proxy instantiates reflectively with the manager and its ImplData; constructImpl()
 * builds HostInspectorStepImpl directly. After every renderNoFlush the data is reset, so the same
 * proxy can render again. The step has no arguments beyond WizardStepBase's.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

@org.jamon.annotations.Template(signature="CD48032561BF10876BA44713BE51357C", inheritanceDepth=1)
public class HostInspectorStep
  extends WizardStepBase
{
  public HostInspectorStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected HostInspectorStep(String p_path)
  {
    super(p_path);
  }
 
  
  public HostInspectorStep()
  {
    // This path names the template when the object is created without a manager.
    super("/com/wellerix/server/web/cmf/wizard/hosts/HostInspectorStep");
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.cmf.wizard.hosts.HostInspectorStep.ImplData();
  }
  
  @Override public com.wellerix.server.web.cmf.wizard.hosts.HostInspectorStep.ImplData getImplData()
  {
     return (com.wellerix.server.web.cmf.wizard.hosts.HostInspectorStep.ImplData) super.getImplData();
  }
 
  /**
   * Any class the manager selects needs a public (TemplateManager, HostInspectorStep.ImplData)
   * constructor. Checked reflection errors become RuntimeException, and unchecked ones propagate
   * as they are.
   */
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.wizard.hosts.HostInspectorStep.ImplData.class })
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
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.wizard.hosts.HostInspectorStepImpl(this.getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HostInspectorStep.this.render(jamonWriter);
      }
    };
  }
  
  

  /**
   * Same output as renderNoFlush, followed by a single flush of the writer.
   */
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    HostInspectorStep.Intf t = (HostInspectorStep.Intf) getTemplateManager().constructImpl(this);
    t.renderNoFlush(jamonWriter);
    // Reached only after a successful render; it restores the ImplData for reuse.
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
        // The child path skips flushing and leaves it to the enclosing template's writer handling.
        HostInspectorStep.this.renderNoFlush(jamonWriter);
      }
    };
  }

  public interface Intf
    extends WizardStepBase.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  public static class ImplData
    extends WizardStepBase.ImplData
  {  }

}
