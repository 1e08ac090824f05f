/*
 * Template proxy for the options step of the nameservice-deletion wizard, which takes the
 * nameservice name as its only argument. Each render path stores the name in ImplData, asks the
 * TemplateManager to build an implementation bound to that ImplData, renders it, then calls reset.
 * The implementation copies the name out of ImplData in its constructor, so the name has to be
 * stored before constructImpl runs. ImplData is the state shared between this proxy and the
 * implementation it builds.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature = "116E6885F2B140B98A5AD2E0E802402A", inheritanceDepth = 1, requiredArguments = {
    @Argument(name = "nameserviceName", type = "String")
})
public class DeleteNameserviceGeneralStep extends WizardStepBase {

  public DeleteNameserviceGeneralStep(TemplateManager p_manager) {
    super(p_manager);
  }

  protected DeleteNameserviceGeneralStep(String p_path) {
    super(p_path);
  }

  public DeleteNameserviceGeneralStep() {
    super("/com/wellerix/server/web/cmf/wizard/service/hdfs/DeleteNameserviceGeneralStep");
  }

  // Carries the nameservice name from renderNoFlush to the implementation constructor, which reads
  // it through getNameserviceName.
  public static class ImplData extends WizardStepBase.ImplData {
    private String m_nameserviceName;

    public void setNameserviceName(String nameserviceName) {
      m_nameserviceName = nameserviceName;
    }

    public String getNameserviceName() {
      return m_nameserviceName;
    }
  }

  public interface Intf extends WizardStepBase.Intf {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new DeleteNameserviceGeneralStep.ImplData();
  }

  @Override
  public DeleteNameserviceGeneralStep.ImplData getImplData() {
    return (DeleteNameserviceGeneralStep.ImplData) super.getImplData();
  }

  // Looks up a constructor taking exactly (TemplateManager, ImplData), so any implementation class
  // passed in must declare one. Runtime exceptions pass through unchanged, and checked reflection
  // failures are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return p_class.getConstructor(TemplateManager.class, DeleteNameserviceGeneralStep.ImplData.class)
          .newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected AbstractTemplateImpl constructImpl() {
    return new DeleteNameserviceGeneralStepImpl(getTemplateManager(), getImplData());
  }

  // Captures the name so the step can be rendered later into whatever writer the caller supplies;
  // the rendering goes through render, so the writer is flushed at the end.
  public Renderer makeRenderer(final String nameserviceName) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException {
        DeleteNameserviceGeneralStep.this.render(jamonWriter, nameserviceName);
      }
    };
  }

  public void render(Writer jamonWriter, String nameserviceName) throws IOException {
    renderNoFlush(jamonWriter, nameserviceName);
    // Flushes only after the whole step has been written, unlike renderNoFlush.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, String nameserviceName) throws IOException {
    DeleteNameserviceGeneralStep.ImplData implData = getImplData();
    implData.setNameserviceName(nameserviceName);
    DeleteNameserviceGeneralStep.Intf instance =
        (DeleteNameserviceGeneralStep.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the proxy's argument state after each render so one call's name is not left behind
    // for the next.
    reset();
  }

  // Used when a child template extends this one; it calls renderNoFlush so the outer render
  // decides when to flush.
  public WizardStepBase.ParentRenderer makeParentRenderer(final String nameserviceName) {
    return new WizardStepBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException {
        DeleteNameserviceGeneralStep.this.renderNoFlush(jamonWriter, nameserviceName);
      }
    };
  }
}
