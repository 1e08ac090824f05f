/*
 * Renders a wizard step that lets the user pick one of a set of job-tracker roles, as a Jamon
 * template proxy paired with RemoveStepImpl. A caller passes the role set to render,
 * renderNoFlush, makeRenderer or makeParentRenderer, and each path ends in renderNoFlush. That
 * method stores the set in the shared ImplData, gets an implementation from the template manager
 * and lets it write the markup. Of these, only render flushes the writer afterwards.
 */
package com.wellerix.server.web.cmf.wizard.jtha;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.wizard.WizardStepBase;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature="06B7F5E5694C406A7476D3A664AD8D13", inheritanceDepth=1, requiredArguments={@Argument(name="jobtrackers",type="Set<DbRole>")})
public class RemoveStep extends WizardStepBase
{
  public RemoveStep(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected RemoveStep(String p_path)
  {
    super(p_path);
  }

  public RemoveStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/jtha/RemoveStep");
  }

  // Carries the single required argument from the proxy to the implementation, whose constructor
  // reads it back with getJobtrackers.
  public static class ImplData
    extends com.wellerix.server.web.cmf.wizard.WizardStepBase.ImplData
  {
    private Set<DbRole> m_jobtrackers;

    public void setJobtrackers(Set<DbRole> p_jobtrackers)
    {
      m_jobtrackers = p_jobtrackers;
    }

    public Set<DbRole> getJobtrackers()
    {
      return m_jobtrackers;
    }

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
      // Looks up a public constructor taking (TemplateManager, ImplData) on the given class.
      // Unchecked exceptions pass through unchanged, while checked ones such as
      // NoSuchMethodException are rethrown wrapped in RuntimeException.
      return p_class.getConstructor(new Class [] {TemplateManager.class, ImplData.class}).newInstance(new Object [] {getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new RemoveStepImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer(final Set<DbRole> jobtrackers)
  {
    return new AbstractRenderer()
    {
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter, jobtrackers);
      }
    };
  }

  public void render(final Writer jamonWriter, final Set<DbRole> jobtrackers)
    throws IOException
  {
    renderNoFlush(jamonWriter, jobtrackers);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter, final Set<DbRole> jobtrackers)
    throws IOException
  {
    ImplData implData = getImplData();
    // The set must be stored before the implementation is built, because the implementation
    // constructor copies it out of this ImplData.
    implData.setJobtrackers(jobtrackers);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering returns normally; an IOException from the writer skips it.
    reset();
  }

  public ParentRenderer makeParentRenderer(final Set<DbRole> jobtrackers)
  {
    return new ParentRenderer()
    {
      protected void renderChild(final Writer jamonWriter)
        throws IOException
      {
        RemoveStep.this.renderNoFlush(jamonWriter, jobtrackers);
      }
    };
  }

}
