/*
 * Jamon template proxy for the last step of the enable-HA wizard. Callers pass the hues and hives
 * strings, and renderNoFlush stores them in the nested ImplData before asking the TemplateManager
 * for an implementation that reads them and writes the HTML. render adds a flush, makeRenderer
 * defers a flushing render, and makeParentRenderer lets an enclosing template render this one
 * without flushing. ImplData is the state shared between proxy and implementation, so arguments
 * must be set before constructImpl runs.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
  signature = "7AC8B70BDD4CA03815B5DD3EC1D6D8FA"
, inheritanceDepth = 1
, requiredArguments = { @Argument(name="hues", type="String")
, @Argument(name="hives", type="String")
})
public class EnableHAFinishStep
  extends com.wellerix.server.web.cmf.wizard.WizardStepBase
{
  public EnableHAFinishStep(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected EnableHAFinishStep(String p_path)
  {
    super(p_path);
  }

  public EnableHAFinishStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/service/hdfs/EnableHAFinishStep");
  }

  public static class ImplData
    extends com.wellerix.server.web.cmf.wizard.WizardStepBase.ImplData
  {
    private String m_hues;
    public void setHues(String p_hues) { m_hues = p_hues; }
    public String getHues() { return m_hues; }

    private String m_hives;
    public void setHives(String p_hives) { m_hives = p_hives; }
    public String getHives() { return m_hives; }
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

  // Looks up the public constructor taking (TemplateManager, ImplData) on the given class and
  // calls it with this proxy's state. Unchecked exceptions pass through unchanged, while checked
  // ones, such as a missing constructor, are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] {org.jamon.TemplateManager.class, EnableHAFinishStep.ImplData.class})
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

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new EnableHAFinishStepImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(final String hues, final String hives)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws java.io.IOException
      {
        EnableHAFinishStep.this.render(jamonWriter, hues, hives);
      }
    };
  }

  public void render(Writer jamonWriter, String hues, String hives)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, hues, hives);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, String hues, String hives)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setHues(hues);
    implData.setHives(hives);
    // The instance reads hues and hives in its constructor, so the setters above must run first.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped when rendering throws, since an IOException leaves the method before this line.
    reset();
  }

  // Unlike makeRenderer, the child render here never flushes and leaves that to the parent.
  public ParentRenderer makeParentRenderer(final String hues, final String hives)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws java.io.IOException
      {
        EnableHAFinishStep.this.renderNoFlush(jamonWriter, hues, hives);
      }
    };
  }

}
