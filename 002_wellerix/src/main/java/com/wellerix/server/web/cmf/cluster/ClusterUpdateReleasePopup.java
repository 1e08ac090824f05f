/*
 * Holds the Jamon template proxy for the modal dialog that updates a cluster's release. Its one
 * required argument is a ReleaseDetector.ClusterReleaseInfo, and the optional arguments and
 * methods come from ModalDialogBase. makeRenderer and makeParentRenderer defer rendering until a
 * writer is supplied. renderNoFlush stores the info in ImplData, has the TemplateManager construct
 * the implementation, renders it and then resets the proxy, while render also flushes.
 */
package com.wellerix.server.web.cmf.cluster;

import com.wellerix.cmf.service.components.ReleaseDetector;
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
 * Template for a popup dialog that is used to update the CDH release for a cluster
 */
@Template(signature = "A984C3573E4BF70877CDD08BB53EA799", inheritanceDepth = 1,
    requiredArguments = {
        @Argument(name = "info", type = "ClusterReleaseInfo")
    },
    optionalArguments = {
        @Argument(name = "primaryActionOnEnterKey", type = "boolean"),
        @Argument(name = "backdrop", type = "String"),
        @Argument(name = "bodyClass", type = "String"),
        @Argument(name = "defaultVisible", type = "boolean"),
        @Argument(name = "templateId", type = "String"),
        @Argument(name = "focusFooterButton", type = "boolean"),
        @Argument(name = "topLevelModal", type = "boolean"),
        @Argument(name = "dialogClass", type = "String"),
        @Argument(name = "showCloseButton", type = "boolean"),
        @Argument(name = "id", type = "String"),
        @Argument(name = "showModalObservable", type = "String"),
        @Argument(name = "destroyOnClose", type = "boolean"),
        @Argument(name = "addTabIndex", type = "boolean")
    },
    methods = {
        @Method(name = "cancelButton"),
        @Method(name = "footer"),
        @Method(name = "dismissButton", requiredArguments = {
            @Argument(name = "label", type = "String"),
            @Argument(name = "clazz", type = "String")
        }),
        @Method(name = "closeButton", optionalArguments = {
            @Argument(name = "clazz", type = "String")
        }),
        @Method(name = "subtitle"),
        @Method(name = "end"),
        @Method(name = "title")
    })
public class ClusterUpdateReleasePopup extends ModalDialogBase {

  // Renders through the given TemplateManager.
  public ClusterUpdateReleasePopup(TemplateManager templateManager) {
    super(templateManager);
  }

  // Lets subclasses supply their own template path.
  protected ClusterUpdateReleasePopup(String path) {
    super(path);
  }

  // Uses the template path of this popup.
  public ClusterUpdateReleasePopup() {
    super("/com/wellerix/server/web/cmf/cluster/ClusterUpdateReleasePopup");
  }

  // Carries template arguments from the proxy to the implementation. m_info is set by
  // renderNoFlush and read by the implementation's constructor.
  public static class ImplData extends ModalDialogBase.ImplData {
    private ReleaseDetector.ClusterReleaseInfo m_info;

    public void setInfo(ReleaseDetector.ClusterReleaseInfo info) {
      m_info = info;
    }

    public ReleaseDetector.ClusterReleaseInfo getInfo() {
      return m_info;
    }
  }

  public interface Intf extends ModalDialogBase.Intf {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  // Supplies this subclass's ImplData, which is what makes the cast in getImplData hold.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ClusterUpdateReleasePopup.ImplData();
  }

  @Override
  public ClusterUpdateReleasePopup.ImplData getImplData() {
    return (ClusterUpdateReleasePopup.ImplData) super.getImplData();
  }

  // Reflectively builds an implementation, which must have a public constructor taking
  // (TemplateManager, ClusterUpdateReleasePopup.ImplData). Runtime exceptions pass through
  // unchanged, and checked reflection exceptions are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> implClass) {
    try {
      return (AbstractTemplateImpl) implClass.getConstructor(TemplateManager.class,
          ClusterUpdateReleasePopup.ImplData.class).newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected AbstractTemplateImpl constructImpl() {
    return new ClusterUpdateReleasePopupImpl(getTemplateManager(), getImplData());
  }

  // Captures info and renders only when renderTo is called, at which point the output is flushed
  // through render.
  public Renderer makeRenderer(ReleaseDetector.ClusterReleaseInfo info) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException {
        ClusterUpdateReleasePopup.this.render(jamonWriter, info);
      }
    };
  }

  public void render(Writer jamonWriter, ReleaseDetector.ClusterReleaseInfo info)
      throws IOException {
    renderNoFlush(jamonWriter, info);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, ReleaseDetector.ClusterReleaseInfo info)
      throws IOException {
    ClusterUpdateReleasePopup.ImplData implData = getImplData();
    // Must precede constructImpl, because the implementation's constructor reads the info from
    // ImplData.
    implData.setInfo(info);
    ClusterUpdateReleasePopup.Intf instance =
        (ClusterUpdateReleasePopup.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments, so a later render through this proxy does not reuse this info.
    reset();
  }

  // Used when a parent template embeds this dialog. The child renders without flushing, so the
  // parent controls when output is flushed.
  public ModalDialogBase.ParentRenderer makeParentRenderer(
      ReleaseDetector.ClusterReleaseInfo info) {
    return new ModalDialogBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException {
        ClusterUpdateReleasePopup.this.renderNoFlush(jamonWriter, info);
      }
    };
  }
}
