/*
 * Jamon template proxy for the dialog that confirms changing maintenance mode for a list of roles
 * of one service. Callers pass a DbService, the roles and the enter flag to render, renderNoFlush,
 * makeRenderer or makeParentRenderer. Each of these ends in renderNoFlush, which stores the
 * arguments in the ImplData, has the TemplateManager build a MaintenanceModeRolesPopupImpl from
 * it, renders and then resets. Besides the optional arguments from ModalDialogBase it adds formId,
 * which has to be set through setFormId before the render call; if it is not set, the impl puts in
 * a default form id.
 */
package com.wellerix.server.web.cmf.maintenanceMode;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature="867D6A28BD321A2751F2C72572AD814A", inheritanceDepth = 1, requiredArguments = {@Argument(name = "service", type = "DbService"), @Argument(name = "roles", type = "List<DbRole>"), @Argument(name = "enter", type = "boolean")}, optionalArguments = {@Argument(name = "primaryActionOnEnterKey", type = "boolean"), @Argument(name = "backdrop", type = "String"), @Argument(name = "bodyClass", type = "String"), @Argument(name = "defaultVisible", type = "boolean"), @Argument(name = "templateId", type = "String"), @Argument(name = "focusFooterButton", type = "boolean"), @Argument(name = "topLevelModal", type = "boolean"), @Argument(name = "dialogClass", type = "String"), @Argument(name = "showCloseButton", type = "boolean"), @Argument(name = "id", type = "String"), @Argument(name = "showModalObservable", type = "String"), @Argument(name = "destroyOnClose", type = "boolean"), @Argument(name = "addTabIndex", type = "boolean"), @Argument(name = "formId", type = "String")}, methods = {@Method(name = "cancelButton"), @Method(name = "footer"), @Method(name = "dismissButton", requiredArguments = {@Argument(name = "label", type = "String"), @Argument(name = "clazz", type = "String")}), @Method(name = "closeButton", optionalArguments = {@Argument(name = "clazz", type = "String")}), @Method(name = "subtitle"), @Method(name = "end"), @Method(name = "title")})
public class MaintenanceModeRolesPopup
  extends ModalDialogBase
{
  protected String formId;

  public MaintenanceModeRolesPopup(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // For subclasses that render another template path.
  protected MaintenanceModeRolesPopup(String p_path) {
    super(p_path);
  }
  
  // Binds the proxy to this template's own path.
  public MaintenanceModeRolesPopup()
  {
    super("/com/wellerix/server/web/cmf/maintenanceMode/MaintenanceModeRolesPopup");
  }
  
  // Argument holder shared by proxy and impl; formId is the only field here with a flag that
  // records whether a caller set it.
  public static class ImplData extends ModalDialogBase.ImplData
  {
    private DbService m_service;
    private List<DbRole> m_roles;
    private boolean m_enter;
    private String m_formId;
    private boolean m_formId__IsNotDefault;
    
    public void setService(DbService p_service) {
      m_service = p_service;
    }
    
    public DbService getService() {
      return m_service;
    }
    
    public void setRoles(List<DbRole> p_roles) {
      m_roles = p_roles;
    }
    
    public List<DbRole> getRoles() {
      return m_roles;
    }
    
    public void setEnter(boolean p_enter) {
      m_enter = p_enter;
    }
    
    public boolean getEnter() {
      return m_enter;
    }
    
    /**
     * The flag is raised on any call, null included, and that alone stops the impl from replacing
     * the value with its default id.
     */
    public void setFormId(String p_formId)
    {
      m_formId = p_formId;
      m_formId__IsNotDefault = true;
    }
    
    public String getFormId() { return m_formId; }
    
    public boolean getFormId__IsNotDefault() {
      return m_formId__IsNotDefault;
    }
  }
  

  public static abstract interface Intf extends ModalDialogBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  

  // Returning this subclass is what lets getImplData cast the base holder.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    ImplData implData = new ImplData();
    return implData;
  }
  
  public ImplData getImplData() {
    return (ImplData)super.getImplData();
  }
  

  // Chained setter that writes into the current ImplData, so it must come before the render call,
  // after which the proxy is reset.
  public final MaintenanceModeRolesPopup setFormId(String p_formId)
  {
    getImplData().setFormId(p_formId);
    return this;
  }
  
  // Reflective construction of the given impl class, which needs a public (TemplateManager,
  // ImplData) constructor; checked failures are wrapped in RuntimeException, runtime ones are
  // rethrown unchanged.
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
  
  protected AbstractTemplateImpl constructImpl() {
    return new MaintenanceModeRolesPopupImpl(getTemplateManager(), getImplData());
  }
  

  // Arguments are captured now; rendering and flushing wait until renderTo is called.
  public Renderer makeRenderer(final DbService service, final List<DbRole> roles, final boolean enter)
  {
    return new AbstractRenderer() {
      public void renderTo(Writer jamonWriter) throws IOException {
        MaintenanceModeRolesPopup.this.render(jamonWriter, service, roles, enter);
      }
    };
  }
  



  public void render(Writer jamonWriter, DbService service, List<DbRole> roles, boolean enter)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, roles, enter);
    jamonWriter.flush();
  }
  
  // Arguments must be in ImplData before the impl is built, since its constructor copies them; the
  // reset afterwards clears this call's arguments and is skipped if rendering throws.
  public void renderNoFlush(Writer jamonWriter, DbService service, List<DbRole> roles, boolean enter) throws IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setRoles(roles);
    implData.setEnter(enter);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  

  // For nesting inside a parent template: renderChild writes without flushing.
  public ParentRenderer makeParentRenderer(final DbService service, final List<DbRole> roles, final boolean enter)
  {
    return new ParentRenderer() {
      protected void renderChild(Writer jamonWriter) throws IOException {
        MaintenanceModeRolesPopup.this.renderNoFlush(jamonWriter, service, roles, enter);
      }
    };
  }
}
