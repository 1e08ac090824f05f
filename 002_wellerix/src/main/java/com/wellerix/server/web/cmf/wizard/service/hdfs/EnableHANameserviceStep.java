/*
 * Jamon template proxy for the wizard step that asks for a nameservice name, taking that one
 * string as its only argument. renderNoFlush places the name in ImplData, has the TemplateManager
 * build an implementation from that ImplData and renders it, and render then flushes the writer.
 * makeRenderer and makeParentRenderer capture the argument so the render can happen later, with or
 * without a flush.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
  signature = "116E6885F2B140B98A5AD2E0E802402A"
, inheritanceDepth = 1
, requiredArguments = { @Argument(name="nameserviceName", type="String")
})
public class EnableHANameserviceStep
  extends com.wellerix.server.web.cmf.wizard.WizardStepBase
{
  public EnableHANameserviceStep(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected EnableHANameserviceStep(String p_path)
  {
    super(p_path);
  }

  public EnableHANameserviceStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/service/hdfs/EnableHANameserviceStep");
  }

  // Holds the argument between renderNoFlush and implementation construction; the field stays null
  // until the setter runs.
  public static class ImplData
    extends com.wellerix.server.web.cmf.wizard.WizardStepBase.ImplData
  {
    private String m_nameserviceName;
    public void setNameserviceName(String p_nameserviceName) { m_nameserviceName = p_nameserviceName; }
    public String getNameserviceName() { return m_nameserviceName; }
  }

  public interface Intf
    extends com.wellerix.server.web.cmf.wizard.WizardStepBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws java.io.IOException;
  }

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

  // Reflection needs a public constructor with exactly (TemplateManager, ImplData) parameters. A
  // missing one surfaces as a RuntimeException wrapping NoSuchMethodException, while runtime
  // failures are rethrown as they are.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] {org.jamon.TemplateManager.class, EnableHANameserviceStep.ImplData.class})
        .newInstance(new Object [] {getTemplateManager(), getImplData()});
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

  // Direct path that skips reflection and always builds the matching Impl class.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new EnableHANameserviceStepImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(final String nameserviceName)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws java.io.IOException
      {
        EnableHANameserviceStep.this.render(jamonWriter, nameserviceName);
      }
    };
  }

  // Flushes only after renderNoFlush has written the full body.
  public void render(Writer jamonWriter, String nameserviceName)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, nameserviceName);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, String nameserviceName)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setNameserviceName(nameserviceName);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after a render that returned normally; a thrown IOException skips it.
    reset();
  }

  // The parent calls renderChild, which writes without flushing.
  public ParentRenderer makeParentRenderer(final String nameserviceName)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws java.io.IOException
      {
        EnableHANameserviceStep.this.renderNoFlush(jamonWriter, nameserviceName);
      }
    };
  }

}
