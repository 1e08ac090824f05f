/*
 * Supplies the base type that every wizard-step handle extends, along with empty ImplData and Intf
 * types that each step's own ImplData and Intf build on. ParentRenderer gives a step a way to be
 * rendered either with or without flushing.
 */
package com.wellerix.server.web.cmf.wizard;

import org.jamon.annotations.Template;

/**
 * Common base for wizard steps.
 */
@Template(signature = "16641E4377F3F072614EBF98F7B441F9")
public abstract class WizardStepBase extends org.jamon.AbstractTemplateProxy {
  /**
   * Renders the child template of this base. Subclasses create one through
   * makeParentRenderer().
   */
  @SuppressWarnings("hiding")
  public abstract class ParentRenderer {

    protected ParentRenderer() {}

    protected abstract void renderChild(java.io.Writer jamonWriter) throws java.io.IOException;

    public void render(java.io.Writer jamonWriter) throws java.io.IOException {
      // Flushing follows the full write, so a partial step is not pushed out by this call.
      renderNoFlush(jamonWriter);
      jamonWriter.flush();
    }

    public void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException {
      renderChild(jamonWriter);
    }

    public org.jamon.Renderer makeRenderer() {
      return new org.jamon.AbstractRenderer() {
          @Override
          public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException {
            ParentRenderer.this.render(jamonWriter);
          }
        };
    }
  }

  public WizardStepBase(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }

  protected WizardStepBase(String p_path) {
    super(p_path);
  }

  /**
   * Empty here because the base step takes no arguments; each step adds its own fields in a
   * subclass.
   */
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData {}

  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf {}
}
