/*
 * Builds the parcel-selection wizard step as a Jamon template proxy with two optional arguments, a
 * description and a title. Callers set those through the chained setters, which store them in
 * ImplData and flag them as explicitly set. Rendering asks the template manager for the
 * implementation, builds it from the same ImplData, writes the output and then calls reset().
 * Arguments must therefore be set before each render.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature = "067A18429CB36960967490540ED982FB", inheritanceDepth = 1, optionalArguments = { @Argument(name = "additionalDesc", type = "String"), @Argument(name = "title", type = "String") })
public class ParcelSelectionStep extends WizardStepBase {
  protected String additionalDesc;
  protected String title;

  public ParcelSelectionStep(TemplateManager p_manager) {
    super(p_manager);
  }

  protected ParcelSelectionStep(String p_path) {
    super(p_path);
  }

  public ParcelSelectionStep() {
    super("/com/wellerix/server/web/cmf/wizard/service/ParcelSelectionStep");
  }

  public static class ImplData extends WizardStepBase.ImplData {
    private String m_additionalDesc;
    /**
     * The flag separates "never set" from "set to null", so the implementation only substitutes a
     * default when the setter was never called.
     */
    private boolean m_additionalDesc__IsNotDefault;
    private String m_title;
    private boolean m_title__IsNotDefault;

    public void setAdditionalDesc(String additionalDesc) {
      m_additionalDesc = additionalDesc;
      m_additionalDesc__IsNotDefault = true;
    }

    public String getAdditionalDesc() {
      return m_additionalDesc;
    }

    public boolean getAdditionalDesc__IsNotDefault() {
      return m_additionalDesc__IsNotDefault;
    }
    public void setTitle(String title) {
      m_title = title;
      m_title__IsNotDefault = true;
    }

    public String getTitle() {
      return m_title;
    }

    public boolean getTitle__IsNotDefault() {
      return m_title__IsNotDefault;
    }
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

  // Returns this so the optional arguments can be chained before render.
  public final ParcelSelectionStep setAdditionalDesc(String p_additionalDesc) {
    getImplData().setAdditionalDesc(p_additionalDesc);
    return this;
  }

  public final ParcelSelectionStep setTitle(String p_title) {
    getImplData().setTitle(p_title);
    return this;
  }

  // Reflectively calls the implementation's (TemplateManager, ImplData) constructor. Runtime
  // exceptions pass through unchanged, while checked reflection errors such as a missing
  // constructor are wrapped in RuntimeException.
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

  // Direct construction of the default implementation with the shared ImplData, with no
  // reflection.
  @Override protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ParcelSelectionStepImpl(getTemplateManager(), getImplData());
  }

  // Defers rendering until renderTo is called, and then renders with a final flush.
  public Renderer makeRenderer() {
    return new org.jamon.AbstractRenderer() {
        @Override public void renderTo(Writer jamonWriter)
          throws IOException
        {
          ParcelSelectionStep.this.render(jamonWriter);
        }
      };
  }

  // Flushes only after the whole body is written; embedded callers use renderNoFlush instead.
  public void render(final Writer jamonWriter) throws IOException {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter) throws IOException {
    // The manager chooses and builds the implementation from this proxy's ImplData.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Lets a parent template render this step as its child body without flushing the shared writer.
  public ParentRenderer makeParentRenderer() {
    return new ParentRenderer() {
      @Override protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        ParcelSelectionStep.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
