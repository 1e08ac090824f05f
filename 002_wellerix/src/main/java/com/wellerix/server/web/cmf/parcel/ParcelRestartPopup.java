/*
 * Jamon proxy for a modal dialog that offers to restart a cluster after a parcel is activated or
 * deactivated. Callers pass six required values to render, renderNoFlush, makeRenderer or
 * makeParentRenderer. Each path stores the values in ImplData, then asks the template manager to
 * build the implementation, which reads them. It then writes the markup and resets the proxy.
 * Optional dialog arguments and the footer, title and button units come from ModalDialogBase.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.server.web.common.ModalDialogBase;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Describes the argument lists and overridable units of the template to Jamon; they must stay in
 * step with the ImplData setters and the implementation class.
 */
@Template(
  signature = "949B9F0C7846EFBA62E66C83933F7B7B",
  inheritanceDepth = 1,
  optionalArguments = {
    @Argument(name = "focusFooterButton", type = "boolean"),
    @Argument(name = "destroyOnClose", type = "boolean"),
    @Argument(name = "id", type = "String"),
    @Argument(name = "defaultVisible", type = "boolean"),
    @Argument(name = "showCloseButton", type = "boolean"),
    @Argument(name = "dialogClass", type = "String")
  },
  requiredArguments = {
    @Argument(name = "clusterName", type = "String"),
    @Argument(name = "isActivate", type = "boolean"),
    @Argument(name = "isRestartAvailable", type = "boolean"),
    @Argument(name = "isRollingRestartAvailable", type = "boolean"),
    @Argument(name = "restartUrl", type = "String"),
    @Argument(name = "rollingRestartUrl", type = "String")
  },
  methods = {
    @Method(name = "footer"),
    @Method(name = "title"),
    @Method(name = "cancelButton"),
    @Method(name = "closeButton", optionalArguments = {
      @Argument(name = "clazz", type = "String")
    }),
    @Method(name = "end"),
    @Method(name = "dismissButton", requiredArguments = {
      @Argument(name = "label", type = "String"),
      @Argument(name = "clazz", type = "String")
    })
  }
)
public class ParcelRestartPopup extends ModalDialogBase
  {

    // Template path used by the no-argument constructor to locate this template.
    private static final String PATH = "/com/wellerix/server/web/cmf/parcel/ParcelRestartPopup";

    // Rendering contract the built implementation must satisfy; the proxy casts to it after
    // construction.
    public interface Intf
      extends ModalDialogBase.Intf
    {

      void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException;

    }

    // Holds the required arguments between renderNoFlush setting them and the implementation
    // constructor reading them; it inherits the optional dialog arguments from the base.
    public static class ImplData
      extends ModalDialogBase.ImplData
    {
      private String m_clusterName;
      public void setClusterName(String p_value) { m_clusterName = p_value; }
      public String getClusterName() { return m_clusterName; }

      private boolean m_isActivate;
      public void setIsActivate(boolean p_value) { m_isActivate = p_value; }
      public boolean getIsActivate() { return m_isActivate; }

      private boolean m_isRestartAvailable;
      public void setIsRestartAvailable(boolean p_value) { m_isRestartAvailable = p_value; }
      public boolean getIsRestartAvailable() { return m_isRestartAvailable; }

      private boolean m_isRollingRestartAvailable;
      public void setIsRollingRestartAvailable(boolean p_value) { m_isRollingRestartAvailable = p_value; }
      public boolean getIsRollingRestartAvailable() { return m_isRollingRestartAvailable; }

      private String m_restartUrl;
      public void setRestartUrl(String p_value) { m_restartUrl = p_value; }
      public String getRestartUrl() { return m_restartUrl; }

      private String m_rollingRestartUrl;
      public void setRollingRestartUrl(String p_value) { m_rollingRestartUrl = p_value; }
      public String getRollingRestartUrl() { return m_rollingRestartUrl; }

    }
    public ParcelRestartPopup(org.jamon.TemplateManager p_templateManager)
    {
      super(p_templateManager);
    }

    protected ParcelRestartPopup(String p_path)
    {
      super(p_path);
    }

    public ParcelRestartPopup()
    {
      super(PATH);
    }

    // Called by the proxy base to create the argument holder, so the cast in getImplData always
    // finds this subclass.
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

    // Builds a chosen implementation class by reflection through its (TemplateManager, ImplData)
    // constructor. Runtime exceptions pass through unchanged, and checked reflection failures,
    // such as a missing constructor, are wrapped in RuntimeException.
    @Override
    public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
    {
      try
      {
        return p_class
          .getConstructor(
                          new Class[] { org.jamon.TemplateManager.class, ImplData.class })
          .newInstance(new Object[] { getTemplateManager(), getImplData() });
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

    // Default implementation used when no other class is chosen.
    @Override
    protected org.jamon.AbstractTemplateImpl constructImpl()
    {
      return new ParcelRestartPopupImpl(getTemplateManager(), getImplData());
    }

    // Captures the arguments in a Renderer so rendering can happen later; renderTo goes through
    // render and therefore flushes the writer.
    public org.jamon.Renderer makeRenderer(final String clusterName, final boolean isActivate, final boolean isRestartAvailable, final boolean isRollingRestartAvailable, final String restartUrl, final String rollingRestartUrl)
    {
      return new org.jamon.AbstractRenderer()
      {
        @Override public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          ParcelRestartPopup.this.render(jamonWriter, clusterName, isActivate, isRestartAvailable, isRollingRestartAvailable, restartUrl, rollingRestartUrl);
        }
      };
    }
    // Same as renderNoFlush, then flushes the writer so the output is pushed out at once.
    public void render(java.io.Writer jamonWriter, String clusterName, boolean isActivate, boolean isRestartAvailable, boolean isRollingRestartAvailable, String restartUrl, String rollingRestartUrl)
      throws java.io.IOException
    {
      renderNoFlush(jamonWriter, clusterName, isActivate, isRestartAvailable, isRollingRestartAvailable, restartUrl, rollingRestartUrl);
      jamonWriter.flush();
    }

    // The arguments must be stored before constructImpl runs, because the implementation copies
    // them in its constructor.
    public void renderNoFlush(java.io.Writer jamonWriter, String clusterName, boolean isActivate, boolean isRestartAvailable, boolean isRollingRestartAvailable, String restartUrl, String rollingRestartUrl)
      throws java.io.IOException
    {
      ImplData implData = getImplData();
      implData.setClusterName(clusterName);
      implData.setIsActivate(isActivate);
      implData.setIsRestartAvailable(isRestartAvailable);
      implData.setIsRollingRestartAvailable(isRollingRestartAvailable);
      implData.setRestartUrl(restartUrl);
      implData.setRollingRestartUrl(rollingRestartUrl);
      Intf instance = (Intf) getTemplateManager().constructImpl(this);
      instance.renderNoFlush(jamonWriter);
      // Clears the stored arguments so they do not carry into a later render through this proxy.
      reset();
    }


    // Returns a ModalDialogBase.ParentRenderer whose renderChild writes this dialog through
    // renderNoFlush, so the writer is not flushed there.
    public ModalDialogBase.ParentRenderer makeParentRenderer(final String clusterName, final boolean isActivate, final boolean isRestartAvailable, final boolean isRollingRestartAvailable, final String restartUrl, final String rollingRestartUrl)
    {
      return new ModalDialogBase.ParentRenderer() {
        @Override protected void renderChild(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          ParcelRestartPopup.this.renderNoFlush(jamonWriter, clusterName, isActivate, isRestartAvailable, isRollingRestartAvailable, restartUrl, rollingRestartUrl);
        }
      };
    }

  }
