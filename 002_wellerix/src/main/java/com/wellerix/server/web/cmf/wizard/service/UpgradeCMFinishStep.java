/*
 * Builds the final step of the upgrade wizard as a Jamon template proxy with no arguments of its
 * own. ImplData adds nothing to the base step data. Rendering asks the template manager for the
 * implementation, builds it from that ImplData, writes it and then calls reset(). The Renderer and
 * ParentRenderer adapters let the step render on its own with a flush or inside a parent without
 * one.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Template;

@Template(signature = "CD48032561BF10876BA44713BE51357C", inheritanceDepth = 1)
public class UpgradeCMFinishStep extends WizardStepBase {
  public UpgradeCMFinishStep(TemplateManager p_manager) {
    super(p_manager);
  }

  protected UpgradeCMFinishStep(String p_path) {
    super(p_path);
  }

  public UpgradeCMFinishStep() {
    super("/com/wellerix/server/web/cmf/wizard/service/UpgradeCMFinishStep");
  }

  public static class ImplData extends WizardStepBase.ImplData {
  }

  public interface Intf extends WizardStepBase.Intf {
    public void renderNoFlush(final Writer jamonWriter) throws IOException;
  }

  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  /**
   * Reflectively calls the (TemplateManager, ImplData) constructor. Runtime exceptions are
   * rethrown unchanged, and checked reflection errors are wrapped in RuntimeException.
   */
  @Override public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e) {
      throw e;
    }
    catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new UpgradeCMFinishStepImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer() {
    return new org.jamon.AbstractRenderer() {
        @Override public void renderTo(Writer jamonWriter)
          throws IOException
        {
          UpgradeCMFinishStep.this.render(jamonWriter);
        }
      };
  }

  /**
   * Writes the whole body before flushing once.
   */
  public void render(final Writer jamonWriter) throws IOException {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter) throws IOException {
    // The manager chooses and builds the implementation for this proxy.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  /**
   * Used when a parent template renders this step; the writer is left unflushed for the parent.
   */
  public ParentRenderer makeParentRenderer() {
    return new ParentRenderer() {
      @Override protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        UpgradeCMFinishStep.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
