/*
 * Jamon template proxy for the maintenance-mode confirmation dialog of a single entity, built on
 * ModalDialogBase, taking a MaintenanceModeViewModel and an executeUrl. Callers can use render,
 * renderNoFlush, makeRenderer or makeParentRenderer, and every one of these ends in renderNoFlush.
 * renderNoFlush stores both arguments in the proxy's ImplData, gets a MaintenanceModePopupImpl
 * built from that ImplData through the TemplateManager, writes the dialog and then resets the
 * proxy. The optional arguments listed on the template annotation come from ModalDialogBase; this
 * class adds no optional argument of its own.
 */
package com.wellerix.server.web.cmf.maintenanceMode;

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

@Template(signature="3114362E0CB14A43D891CEA02ECBB9A9", inheritanceDepth = 1, requiredArguments = {@Argument(name = "viewModel", type = "MaintenanceModeViewModel"), @Argument(name = "executeUrl", type = "String")}, optionalArguments = {@Argument(name = "primaryActionOnEnterKey", type = "boolean"), @Argument(name = "backdrop", type = "String"), @Argument(name = "bodyClass", type = "String"), @Argument(name = "defaultVisible", type = "boolean"), @Argument(name = "templateId", type = "String"), @Argument(name = "focusFooterButton", type = "boolean"), @Argument(name = "topLevelModal", type = "boolean"), @Argument(name = "dialogClass", type = "String"), @Argument(name = "showCloseButton", type = "boolean"), @Argument(name = "id", type = "String"), @Argument(name = "showModalObservable", type = "String"), @Argument(name = "destroyOnClose", type = "boolean"), @Argument(name = "addTabIndex", type = "boolean")}, methods = {@Method(name = "cancelButton"), @Method(name = "footer"), @Method(name = "dismissButton", requiredArguments = {@Argument(name = "label", type = "String"), @Argument(name = "clazz", type = "String")}), @Method(name = "closeButton", optionalArguments = {@Argument(name = "clazz", type = "String")}), @Method(name = "subtitle"), @Method(name = "end"), @Method(name = "title")})
public class MaintenanceModePopup
  extends ModalDialogBase
{
  public MaintenanceModePopup(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Path-based constructor, for subclasses that render a template at another path.
  protected MaintenanceModePopup(String p_path) {
    super(p_path);
  }
  
  // Binds the proxy to this template's own path.
  public MaintenanceModePopup()
  {
    super("/com/wellerix/server/web/cmf/maintenanceMode/MaintenanceModePopup");
  }
  
  // Holds the two required arguments; unlike optional ones they carry no IsNotDefault flag, so a
  // value never set simply stays null.
  public static class ImplData extends ModalDialogBase.ImplData
  {
    private MaintenanceModeViewModel m_viewModel;
    private String m_executeUrl;
    
    public void setViewModel(MaintenanceModeViewModel p_viewModel) {
      m_viewModel = p_viewModel;
    }
    
    public MaintenanceModeViewModel getViewModel() {
      return m_viewModel;
    }
    
    public void setExecuteUrl(String p_executeUrl) {
      m_executeUrl = p_executeUrl;
    }
    
    public String getExecuteUrl() { return m_executeUrl; }
  }
  

  public static abstract interface Intf extends ModalDialogBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  

  // Called by the proxy base to create its argument holder; returning this subclass is what makes
  // the cast in getImplData hold.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    ImplData implData = new ImplData();
    return implData;
  }
  
  public ImplData getImplData() {
    return (ImplData)super.getImplData();
  }
  

  // Builds an impl of the given class reflectively, so that class needs a public (TemplateManager,
  // ImplData) constructor; runtime exceptions pass through unchanged, while checked ones such as a
  // missing or failing constructor are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return 
        (AbstractTemplateImpl)p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  // Default impl, built from the same ImplData that renderNoFlush has just filled.
  protected AbstractTemplateImpl constructImpl() {
    return new MaintenanceModePopupImpl(getTemplateManager(), getImplData());
  }
  

  // Captures the arguments now; the render, including its flush, happens only when renderTo is
  // called.
  public Renderer makeRenderer(final MaintenanceModeViewModel viewModel, final String executeUrl)
  {
    return new AbstractRenderer() {
      public void renderTo(Writer jamonWriter) throws IOException {
        MaintenanceModePopup.this.render(jamonWriter, viewModel, executeUrl);
      }
    };
  }
  



  public void render(Writer jamonWriter, MaintenanceModeViewModel viewModel, String executeUrl)
    throws IOException
  {
    renderNoFlush(jamonWriter, viewModel, executeUrl);
    jamonWriter.flush();
  }
  
  // Order matters: arguments go into ImplData before the impl is constructed, because the impl
  // copies them into final fields in its constructor.
  public void renderNoFlush(Writer jamonWriter, MaintenanceModeViewModel viewModel, String executeUrl) throws IOException
  {
    ImplData implData = getImplData();
    implData.setViewModel(viewModel);
    implData.setExecuteUrl(executeUrl);
    // The TemplateManager supplies the impl built from this proxy's ImplData; the cast holds
    // because MaintenanceModePopupImpl implements Intf.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reset after rendering so this call's arguments do not carry into the next use of the proxy;
    // it is not reached if rendering throws.
    reset();
  }
  

  // Used when the dialog is nested in a parent template: renderChild writes without flushing,
  // leaving the writer to the parent.
  public ParentRenderer makeParentRenderer(final MaintenanceModeViewModel viewModel, final String executeUrl)
  {
    return new ParentRenderer() {
      protected void renderChild(Writer jamonWriter) throws IOException {
        MaintenanceModePopup.this.renderNoFlush(jamonWriter, viewModel, executeUrl);
      }
    };
  }
}
