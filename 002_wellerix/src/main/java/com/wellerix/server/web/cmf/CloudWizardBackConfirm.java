/*
 * Acts as the Jamon proxy for a confirmation dialog built on ModalDialogBase. Callers pass six
 * required values, and renderNoFlush stores them in the proxy's ImplData. It then asks the
 * TemplateManager for the implementation object, which copies those values and writes the markup.
 * render adds a flush after that call. makeRenderer and makeParentRenderer capture the same six
 * values and defer the call until a Writer is supplied; the parent variant lets the base dialog
 * layout wrap this dialog's output.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Declares the argument contract: six required values with their types, six optional dialog
 * settings, and the inner units (footer, title, buttons) that the base layout and the
 * implementation share.
 */
@Template(
    signature = "D113A048C1ADC9FC18A3409B03426076",
    inheritanceDepth = 1,
    requiredArguments = {
        @Argument(name = "cloudConfigId", type = "int"),
        @Argument(name = "postTerminate", type = "String"),
        @Argument(name = "postUrl", type = "String"),
        @Argument(name = "stepsBack", type = "Integer"),
        @Argument(name = "requestId", type = "Integer"),
        @Argument(name = "failedNodeConfigIds", type = "String")},
    optionalArguments = {
        @Argument(name = "focusFooterButton", type = "boolean"),
        @Argument(name = "destroyOnClose", type = "boolean"),
        @Argument(name = "id", type = "String"),
        @Argument(name = "defaultVisible", type = "boolean"),
        @Argument(name = "showCloseButton", type = "boolean"),
        @Argument(name = "dialogClass", type = "String")},
    methods = {
        @Method(name = "footer"),
        @Method(name = "title"),
        @Method(name = "cancelButton"),
        @Method(name = "closeButton", optionalArguments = @Argument(name = "clazz", type = "String")),
        @Method(name = "end"),
        @Method(name = "dismissButton", requiredArguments = {
            @Argument(name = "label", type = "String"),
            @Argument(name = "clazz", type = "String")})})
public class CloudWizardBackConfirm extends ModalDialogBase {

  // Builds a proxy that resolves its implementation through the given manager.
  public CloudWizardBackConfirm(TemplateManager p_manager) {
    super(p_manager);
  }

  // Lets a subclass construct the proxy under a different template path.
  protected CloudWizardBackConfirm(String p_path) {
    super(p_path);
  }

  // Uses this template's own path with the base class's default manager handling.
  public CloudWizardBackConfirm() {
    super("/com/wellerix/server/web/cmf/CloudWizardBackConfirm");
  }

  // Carries the six required arguments from renderNoFlush to the implementation's constructor. If
  // never set, the int field stays 0, while the Integer and String fields stay null; the
  // implementation treats a null as "omit that hidden field".
  public static class ImplData extends ModalDialogBase.ImplData {
    private int m_cloudConfigId;
    private String m_postTerminate;
    private String m_postUrl;
    private Integer m_stepsBack;
    private Integer m_requestId;
    private String m_failedNodeConfigIds;

    public void setCloudConfigId(int cloudConfigId) {
      m_cloudConfigId = cloudConfigId;
    }

    public int getCloudConfigId() {
      return m_cloudConfigId;
    }

    public void setPostTerminate(String postTerminate) {
      m_postTerminate = postTerminate;
    }

    public String getPostTerminate() {
      return m_postTerminate;
    }

    public void setPostUrl(String postUrl) {
      m_postUrl = postUrl;
    }

    public String getPostUrl() {
      return m_postUrl;
    }

    public void setStepsBack(Integer stepsBack) {
      m_stepsBack = stepsBack;
    }

    public Integer getStepsBack() {
      return m_stepsBack;
    }

    public void setRequestId(Integer requestId) {
      m_requestId = requestId;
    }

    public Integer getRequestId() {
      return m_requestId;
    }

    public void setFailedNodeConfigIds(String failedNodeConfigIds) {
      m_failedNodeConfigIds = failedNodeConfigIds;
    }

    public String getFailedNodeConfigIds() {
      return m_failedNodeConfigIds;
    }
  }

  // The implementation must implement this, because renderNoFlush casts the constructed object to
  // it; only the writer is passed, since every argument already sits in ImplData.
  public interface Intf extends ModalDialogBase.Intf {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  // Must return this subclass's ImplData, because getImplData casts to it and renderNoFlush calls
  // its six setters.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new CloudWizardBackConfirm.ImplData();
  }

  @Override
  public CloudWizardBackConfirm.ImplData getImplData() {
    return (CloudWizardBackConfirm.ImplData) super.getImplData();
  }

  // Builds a substitute implementation class reflectively; that class needs a public constructor
  // taking (TemplateManager, CloudWizardBackConfirm.ImplData), otherwise getConstructor throws and
  // the error is wrapped below.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return (AbstractTemplateImpl) p_class
          .getConstructor(TemplateManager.class, CloudWizardBackConfirm.ImplData.class)
          .newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      // Unchecked exceptions pass through unchanged, and checked reflection exceptions are wrapped
      // so the method declares none.
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected AbstractTemplateImpl constructImpl() {
    // Default path, with no reflection: the standard implementation is built directly over the
    // current data.
    return new CloudWizardBackConfirmImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer(final int cloudConfigId, final String postTerminate, final String postUrl,
      final Integer stepsBack, final Integer requestId, final String failedNodeConfigIds) {
    // The values are captured when makeRenderer is called, and nothing is rendered until renderTo
    // runs; each renderTo goes through render, so it also flushes.
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException {
        CloudWizardBackConfirm.this.render(jamonWriter, cloudConfigId, postTerminate, postUrl, stepsBack,
            requestId, failedNodeConfigIds);
      }
    };
  }

  public void render(Writer jamonWriter, int cloudConfigId, String postTerminate, String postUrl,
      Integer stepsBack, Integer requestId, String failedNodeConfigIds) throws IOException {
    renderNoFlush(jamonWriter, cloudConfigId, postTerminate, postUrl, stepsBack, requestId, failedNodeConfigIds);
    // Flushes only after the whole dialog is written; callers that must keep the writer unflushed
    // use renderNoFlush.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, int cloudConfigId, String postTerminate, String postUrl,
      Integer stepsBack, Integer requestId, String failedNodeConfigIds) throws IOException {
    // All six setters must run before constructImpl, because the implementation copies the values
    // into final fields in its constructor and never reads ImplData again.
    CloudWizardBackConfirm.ImplData implData = getImplData();
    implData.setCloudConfigId(cloudConfigId);
    implData.setPostTerminate(postTerminate);
    implData.setPostUrl(postUrl);
    implData.setStepsBack(stepsBack);
    implData.setRequestId(requestId);
    implData.setFailedNodeConfigIds(failedNodeConfigIds);
    CloudWizardBackConfirm.Intf instance =
        (CloudWizardBackConfirm.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy after rendering, so the argument data set for this call is not reused by a
    // later one.
    reset();
  }

  public ModalDialogBase.ParentRenderer makeParentRenderer(final int cloudConfigId, final String postTerminate,
      final String postUrl, final Integer stepsBack, final Integer requestId, final String failedNodeConfigIds) {
    // The base dialog calls renderChild at the point where it places this dialog's content;
    // renderNoFlush is used there so the enclosing render decides when to flush.
    return new ModalDialogBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException {
        CloudWizardBackConfirm.this.renderNoFlush(jamonWriter, cloudConfigId, postTerminate, postUrl, stepsBack,
            requestId, failedNodeConfigIds);
      }
    };
  }
}
