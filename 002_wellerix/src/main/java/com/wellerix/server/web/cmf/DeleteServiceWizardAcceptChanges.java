/*
 * Proxy for the accept-changes step of a service-deletion wizard, taking validations, an
 * AutoConfigCollection and a service id. The render path stores these in ImplData and lets the
 * TemplateManager build DeleteServiceWizardAcceptChangesImpl, which reads them in its constructor
 * and writes the page; the stored data is then reset. makeRenderer delays that work until
 * renderTo. makeParentRenderer hands control to the AcceptChangesBase parent, which supplies
 * validations when it renders the child. The structure mirrors the role-deletion proxy and differs
 * in its arguments.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.Validation;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;

import java.util.Collection;

/**
 * Tells the Jamon runtime the three required arguments in call order, plus the optional arguments
 * and inner methods shared with the accept-changes base.
 */
@org.jamon.annotations.Template(
  signature="FF5B7E0C1BE62E0516E82E410163C2C5",
  inheritanceDepth = 4,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "validations", type = "Collection<Validation>"),
    @org.jamon.annotations.Argument(name = "acc", type = "AutoConfigCollection"),
    @org.jamon.annotations.Argument(name = "serviceId", type = "Long")
  },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "useAutoOverFlow", type = "boolean"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean")
  },
  methods = {
    @org.jamon.annotations.Method(name = "renderBackButton"),
    @org.jamon.annotations.Method(name = "renderProgress"),
    @org.jamon.annotations.Method(name = "wizardHelpBoilerplate"),
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "renderPagination", requiredArguments = @org.jamon.annotations.Argument(name = "pageCount", type = "int")),
    @org.jamon.annotations.Method(name = "renderSpinner"),
    @org.jamon.annotations.Method(name = "renderWizardButtons", requiredArguments = @org.jamon.annotations.Argument(name = "pageCount", type = "int")),
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderSkipButton"),
    @org.jamon.annotations.Method(name = "renderAcceptButton", optionalArguments = @org.jamon.annotations.Argument(name = "hidden", type = "boolean")),
    @org.jamon.annotations.Method(name = "renderReview")
  }
)

public class DeleteServiceWizardAcceptChanges
  extends com.wellerix.server.web.cmf.AcceptChangesBase
{
  public DeleteServiceWizardAcceptChanges(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected DeleteServiceWizardAcceptChanges(final String p_path)
  {
    super(p_path);
  }

  // The default constructor binds the proxy to this template's own path.
  public DeleteServiceWizardAcceptChanges()
  {
    super("/com/wellerix/server/web/cmf/DeleteServiceWizardAcceptChanges");
  }

  // Only captures the arguments; rendering and the final flush happen when renderTo is invoked.
  public org.jamon.Renderer makeRenderer(final Collection<Validation> validations, final AutoConfigCollection acc, final Long serviceId)
  {
    return new org.jamon.AbstractRenderer()
      {
        @Override
        public void renderTo(final java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          DeleteServiceWizardAcceptChanges.this.render(jamonWriter, validations, acc, serviceId);
        }

      };
  }

  public void render(final java.io.Writer jamonWriter, final Collection<Validation> validations, final AutoConfigCollection acc, final Long serviceId)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, validations, acc, serviceId);
    jamonWriter.flush();
  }

  // Order matters here. Arguments go into ImplData first because the implementation copies them in
  // its constructor, and reset runs last so the next call on this proxy starts with fresh data. A
  // null serviceId is stored as it is.
  public void renderNoFlush(final java.io.Writer jamonWriter, final Collection<Validation> validations, final AutoConfigCollection acc, final Long serviceId)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setValidations(validations);
    implData.setAcc(acc);
    implData.setServiceId(serviceId);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // The parent template calls renderChild with its own validations, while acc and serviceId are
  // fixed when this renderer is created.
  public com.wellerix.server.web.cmf.AcceptChangesBase.ParentRenderer makeParentRenderer(final AutoConfigCollection acc, final Long serviceId)
  {
    return new com.wellerix.server.web.cmf.AcceptChangesBase.ParentRenderer()
      {
        @Override
        protected void renderChild(final java.io.Writer jamonWriter, final Collection<Validation> validations)
          throws java.io.IOException
        {
          DeleteServiceWizardAcceptChanges.this.renderNoFlush(jamonWriter, validations, acc, serviceId);
        }

      };
  }

  // Adds acc and serviceId to the base data, which already carries validations.
  static public class ImplData
    extends com.wellerix.server.web.cmf.AcceptChangesBase.ImplData
  {
    private AutoConfigCollection m_acc;
    public void setAcc(final AutoConfigCollection p_acc)
    {
      m_acc = p_acc;
    }

    public AutoConfigCollection getAcc()
    {
      return m_acc;
    }

    private Long m_serviceId;
    public void setServiceId(final Long p_serviceId)
    {
      m_serviceId = p_serviceId;
    }

    public Long getServiceId()
    {
      return m_serviceId;
    }

  }
  // Makes the base allocate this subclass's ImplData, which getImplData then casts back.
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

  // Reflection path for managers that choose the class; it requires a (TemplateManager, ImplData)
  // constructor. Checked reflection failures become RuntimeException, and unchecked ones propagate
  // unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public interface Intf
    extends com.wellerix.server.web.cmf.AcceptChangesBase.Intf
  {
    // renderer: main
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Builds the concrete implementation directly over the current ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new DeleteServiceWizardAcceptChangesImpl(getTemplateManager(), getImplData());
  }

}
