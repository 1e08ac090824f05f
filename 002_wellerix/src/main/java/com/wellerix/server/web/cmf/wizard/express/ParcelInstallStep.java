/*
 * Proxy for the parcel-install wizard step template, with optional title and message arguments.
 * The two chainable setters store values in ImplData, which also records whether each argument was
 * given. renderNoFlush asks the TemplateManager to build the implementation from this proxy,
 * renders into the writer, and then calls reset(). constructImpl builds the implementation
 * reflectively from a constructor taking (TemplateManager, ImplData).
 */
package com.wellerix.server.web.cmf.wizard.express;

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

@Template
(signature = "A4BEA049DC1E3735D9D2ABE54EC19213", inheritanceDepth = 1, optionalArguments = {
  @Argument(name = "title", type = "String"),
  @Argument(name = "message", type = "String")
  })
public class ParcelInstallStep extends WizardStepBase {
  protected String title;
  protected String message;

  public ParcelInstallStep(TemplateManager templateManager) {
    super(templateManager);
  }

  protected ParcelInstallStep(String path) {
    super(path);
  }

  public ParcelInstallStep() {
    super("/com/wellerix/server/web/cmf/wizard/express/ParcelInstallStep");
  }

  public static class ImplData extends WizardStepBase.ImplData {
    private String m_title;
    /**
     * The flag is set on any setTitle call, including a call with null. An explicit null therefore
     * still counts as a supplied value, distinct from never calling the setter.
     */
    private boolean m_title__IsNotDefault;
    private String m_message;
    private boolean m_message__IsNotDefault;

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

    public void setMessage(String message) {
      m_message = message;
      m_message__IsNotDefault = true;
    }

    public String getMessage() {
      return m_message;
    }

    public boolean getMessage__IsNotDefault() {
      return m_message__IsNotDefault;
    }
  }

  public interface Intf extends WizardStepBase.Intf {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ParcelInstallStep.ImplData();
  }

  @Override
  public ParcelInstallStep.ImplData getImplData() {
    return (ParcelInstallStep.ImplData) super.getImplData();
  }

  // Returns this so that setTitle and setMessage can be chained before a render call.
  public final ParcelInstallStep setTitle(String title) {
    getImplData().setTitle(title);
    return this;
  }

  public final ParcelInstallStep setMessage(String message) {
    getImplData().setMessage(message);
    return this;
  }

  // The implementation class must declare a public (TemplateManager, ParcelInstallStep.ImplData)
  // constructor. Runtime exceptions pass through unchanged, and checked reflection failures such
  // as a missing constructor are wrapped in a RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> implClass) {
    try {
      return (AbstractTemplateImpl) implClass.getConstructor(TemplateManager.class,
          ParcelInstallStep.ImplData.class).newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected AbstractTemplateImpl constructImpl() {
    return new ParcelInstallStepImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer() {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException {
        ParcelInstallStep.this.render(jamonWriter);
      }
    };
  }

  // render flushes the writer; renderNoFlush does not, which suits a step embedded inside a larger
  // page.
  public void render(Writer jamonWriter) throws IOException {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter) throws IOException {
    // reset() runs only after the inner render returns normally. If rendering throws, it is
    // skipped.
    ParcelInstallStep.Intf instance = (ParcelInstallStep.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Lets a child template render this step as its parent; renderChild goes through the same
  // renderNoFlush path.
  public WizardStepBase.ParentRenderer makeParentRenderer() {
    return new WizardStepBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException {
        ParcelInstallStep.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
