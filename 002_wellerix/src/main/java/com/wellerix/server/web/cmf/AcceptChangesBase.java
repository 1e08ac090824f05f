/*
 * Declares the template contract for the wizard's accept-changes page on top of WizardBase. It
 * adds a required collection of validations, kept in ImplData, along with the optional arguments
 * and inner methods listed in the annotation. Its ParentRenderer adapts a child template to
 * WizardBase's parent renderer, so that the validations reach the child's renderChild when
 * WizardBase renders its child slot.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.Validation;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
  signature = "0722013B3867C502CFA78B29C1D4E3E6", inheritanceDepth = 3,
  requiredArguments = {
    @Argument(name = "validations", type = "Collection<Validation>")
  },
  optionalArguments  = {
    @Argument(name = "loggedIn", type="boolean"),
    @Argument(name = "selectedAppTab", type="String")
  },
  methods = {
    @Method(name = "renderAcceptButton", optionalArguments = {
      @Argument(name = "hidden", type = "boolean")
    }),
    @Method(name = "wizardHelpBoilerplate"),
    @Method(name = "renderProgress"),
    @Method(name = "renderBackButton"),
    @Method(name = "title"),
    @Method(name = "renderPagination", requiredArguments = {
      @Argument(name = "pageCount", type = "int")
    }),
    @Method(name = "renderSpinner"),
    @Method(name = "renderFakePagination2", requiredArguments = {
      @Argument(name = "currentIndex", type = "int"),
      @Argument(name = "totalPageCount", type = "int")
    }),
    @Method(name = "renderWizardButtons", requiredArguments = {
      @Argument(name = "pageCount", type = "int")
    }),
    @Method(name = "bodyclass"),
    @Method(name = "renderReview")
  }
)
public abstract class AcceptChangesBase extends
    WizardBase
{

  public AcceptChangesBase(TemplateManager p_manager) {
    super(p_manager);
  }

  protected AcceptChangesBase(String p_name) {
    super(p_name);
  }


  // Holds the validations beside the inherited wizard arguments until the implementation's
  // constructor reads them.
  public static class ImplData extends WizardBase.ImplData {
    public void setValidations(Collection<Validation> p_validations)
    {
      m_validations = p_validations;
    }
    private Collection<Validation> m_validations;
    public Collection<Validation> getValidations()
    {
      return m_validations;
    }
  }
  // Narrows the inherited data object to this template's ImplData so that getValidations can be
  // reached.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
    }
    /**
     * Both setters forward to the enclosing template and return this, so the calls can be chained
     * before rendering.
     */
    public final ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      AcceptChangesBase.this.setLoggedIn(p_loggedIn);
      return this;
    }
    public final ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      AcceptChangesBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }

    /**
     * Captures the validations in an anonymous WizardBase.ParentRenderer. When WizardBase renders
     * its child, this renderer calls back into the subclass's renderChild with the same
     * collection.
     */
    public WizardBase.ParentRenderer makeParentRenderer(final Collection<Validation> validations)
    {
      return
        new WizardBase.ParentRenderer()
      {
        @Override
        protected void renderChild(Writer jamonWriter)
          throws IOException
        {
          AcceptChangesBase.ParentRenderer.this.renderChild(jamonWriter, validations);
        }
      };
    }

    protected abstract void renderChild(Writer jamonWriter, Collection<Validation> validations)
    throws IOException;
  }
  public static interface Intf extends WizardBase.Intf
  {
}

}
