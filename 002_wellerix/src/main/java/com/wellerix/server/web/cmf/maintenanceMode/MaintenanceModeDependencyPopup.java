/*
 * Jamon template proxy for the maintenance-mode dependency dialog, built on ModalDialogBase.
 * Callers pass the view model and execute URL through makeRenderer, render or makeParentRenderer.
 * These store the two values on ImplData, ask the TemplateManager for the implementation, and let
 * it write the output. The dialog options declared in the annotation come from the base dialog.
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

/**
 * Jamon template for MaintenanceModeDependencyPopup.
 */
@Template(
  signature = "8AC37266C3FCF5EC56F7007F8E4CAF6D",
  inheritanceDepth = 1,
  requiredArguments = {
    @Argument(name = "viewModel", type = "MaintenanceModeDependencyViewModel"),
    @Argument(name = "executeUrl", type = "String")},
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
    @Argument(name = "addTabIndex", type = "boolean")},
  methods = {
    @Method(name = "cancelButton"),
    @Method(name = "footer"),
    @Method(name = "dismissButton", requiredArguments = {
      @Argument(name = "label", type = "String"),
      @Argument(name = "clazz", type = "String")}),
    @Method(name = "closeButton", optionalArguments = @Argument(name = "clazz", type = "String")),
    @Method(name = "subtitle"),
    @Method(name = "end"),
    @Method(name = "title")})
public class MaintenanceModeDependencyPopup
  extends ModalDialogBase
{
  public MaintenanceModeDependencyPopup(TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected MaintenanceModeDependencyPopup(String p_path)
  {
    super(p_path);
  }
  // Binds the proxy to the fixed template path of this popup.
  public MaintenanceModeDependencyPopup()
  {
    super("/com/wellerix/server/web/cmf/maintenanceMode/MaintenanceModeDependencyPopup");
  }
  // Adds the two required arguments to the base dialog's option data.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {

    public void setViewModel(MaintenanceModeDependencyViewModel p_viewModel) {
      m_viewModel = p_viewModel;
    }
    private MaintenanceModeDependencyViewModel m_viewModel;
    public MaintenanceModeDependencyViewModel getViewModel() { return m_viewModel; }

    public void setExecuteUrl(String p_executeUrl) {
      m_executeUrl = p_executeUrl;
    }
    private String m_executeUrl;
    public String getExecuteUrl() { return m_executeUrl; }

  }
  // The base class creates ImplData through this method, which is why the cast in getImplData
  // holds.
  @Override
  @SuppressWarnings("unchecked")
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  // Builds the implementation by reflection from the (TemplateManager, ImplData) constructor.
  // Runtime exceptions pass through unchanged, and checked ones are wrapped in RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e)
    {
      throw e;
    } catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new MaintenanceModeDependencyPopupImpl(getTemplateManager(), getImplData());
  }
  
  // Renders nothing yet; output is written only when renderTo is called, using the captured
  // arguments.
  public Renderer makeRenderer(MaintenanceModeDependencyViewModel viewModel, String executeUrl)
  {
    
    return new AbstractRenderer()
    {
      
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        MaintenanceModeDependencyPopup.this.render(jamonWriter, viewModel, executeUrl);
      }
    };
    
  }
  // Flushes the writer after a full render; renderNoFlush leaves flushing to the caller.
  public void render(Writer jamonWriter, MaintenanceModeDependencyViewModel viewModel, String executeUrl)
    throws IOException
  {
    renderNoFlush(jamonWriter, viewModel, executeUrl);
    jamonWriter.flush();
  }
  public void renderNoFlush(Writer jamonWriter, MaintenanceModeDependencyViewModel viewModel, String executeUrl)
    throws IOException
  {
    // The arguments live on this proxy's ImplData from here until the render finishes, so a proxy
    // renders one call at a time.
    ImplData implData = getImplData();
    implData.setViewModel(viewModel);
    implData.setExecuteUrl(executeUrl);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Called only after the implementation has written its output.
    reset();
  }
  
  // Lets a parent dialog render this popup as its child content without flushing.
  public ModalDialogBase.ParentRenderer makeParentRenderer(final MaintenanceModeDependencyViewModel viewModel, final String executeUrl)
  {
    
    return new ModalDialogBase.ParentRenderer()
    {
      
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        MaintenanceModeDependencyPopup.this.renderNoFlush(jamonWriter, viewModel, executeUrl);
      }
    };
    
  }
  
 // Contract the implementation class meets: it writes its output from the arguments already set on
 // ImplData.
 public interface Intf
  extends ModalDialogBase.Intf
  {

    void renderNoFlush(Writer jamonWriter) throws IOException;

  }

}
