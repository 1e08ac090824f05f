/*
 * Proxy for a modal dialog that moves a set of roles from one role config group to another, built
 * on ModalDialogBase. Callers pass the service, the current group, the role type, the roles, their
 * ids as JSON and the candidate groups. renderNoFlush stores all six in ImplData and has the
 * template manager construct ChangeRoleConfigGroupMembershipPopupImpl, which copies them into
 * final fields and renders; the proxy is then reset. The optional dialog settings and the footer,
 * title, button and end methods come from the base dialog, and the implementation overrides title,
 * footer and end.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
  signature="422A07950C346D9876243E7458B653F8",
  inheritanceDepth=1,
  requiredArguments={
    @Argument(name="service", type="DbService"),
    @Argument(name="oldGroup", type="DbRoleConfigGroup"),
    @Argument(name="roleType", type="String"),
    @Argument(name="roles", type="List<DbRole>"),
    @Argument(name="roleIdsJson", type="String"),
    @Argument(name="newGroups", type="List<DbRoleConfigGroup>")
  },
  optionalArguments={
    @Argument(name="focusFooterButton", type="boolean"),
    @Argument(name="destroyOnClose", type="boolean"),
    @Argument(name="id", type="String"),
    @Argument(name="defaultVisible", type="boolean"),
    @Argument(name="showCloseButton", type="boolean"),
    @Argument(name="dialogClass", type="String")
  },
  methods={
    @Method(
      name="footer"
    ),@Method(
      name="title"
    ),@Method(
      name="cancelButton"
    ),@Method(
      name="closeButton",
      optionalArguments={
        @Argument(name="clazz", type="String")
      }
    ),@Method(
      name="end"
    ),@Method(
      name="dismissButton",
      requiredArguments={
        @Argument(name="label", type="String"),
        @Argument(name="clazz", type="String")
      }
    )
  }
)
public class ChangeRoleConfigGroupMembershipPopup
  extends ModalDialogBase
{

  public ChangeRoleConfigGroupMembershipPopup(org.jamon.TemplateManager p_manager)
  { 
    super(p_manager);
  }

  protected ChangeRoleConfigGroupMembershipPopup(String p_path)
  { 
    super(p_path);
  }

  public ChangeRoleConfigGroupMembershipPopup()
  {
    super("/com/wellerix/server/web/cmf/ChangeRoleConfigGroupMembershipPopup");
  }

  
  // Holds the six required arguments for one render; optional dialog arguments such as id stay in
  // the inherited ModalDialogBase.ImplData. Nothing here checks for null, yet the implementation
  // dereferences oldGroup, roles and newGroups directly.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {
    private DbService m_service;
    /**
     * The group the roles belong to now. The implementation calls equals and getName on it, so it
     * must not be null.
     */
    private DbRoleConfigGroup m_oldGroup;
    private String m_roleType;
    private List<DbRole> m_roles;
    /**
     * Must already be a JSON literal, because the page script takes it as a value rather than as a
     * quoted string.
     */
    private String m_roleIdsJson;
    /**
     * Candidate target groups. Any entry equal to oldGroup is left out of the dialog's choices.
     */
    private List<DbRoleConfigGroup> m_newGroups;
    
    public void setService(DbService service)
    {
      m_service = service;
    }
    
    public DbService getService()
    {
      return m_service;
    }
    
    public void setOldGroup(DbRoleConfigGroup oldGroup)
    {
      m_oldGroup = oldGroup;
    }
    
    public DbRoleConfigGroup getOldGroup()
    {
      return m_oldGroup;
    }
    
    public void setRoleType(String roleType)
    {
      m_roleType = roleType;
    }
    
    public String getRoleType()
    {
      return m_roleType;
    }
    
    public void setRoles(List<DbRole> roles)
    {
      m_roles = roles;
    }
    
    public List<DbRole> getRoles()
    {
      return m_roles;
    }
    
    public void setRoleIdsJson(String roleIdsJson)
    {
      m_roleIdsJson = roleIdsJson;
    }
    
    public String getRoleIdsJson()
    {
      return m_roleIdsJson;
    }
    
    public void setNewGroups(List<DbRoleConfigGroup> newGroups)
    {
      m_newGroups = newGroups;
    }
    
    public List<DbRoleConfigGroup> getNewGroups()
    {
      return m_newGroups;
    }
    

    
  }
  
  
  
  public interface Intf
    extends ModalDialogBase.Intf
  {
    
    public abstract void renderNoFlush(java.io.Writer jamonWriter)
      throws IOException;
    
  }
  
  @SuppressWarnings("all")
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Reflective route used by the template manager. The implementation class must declare a
  // (TemplateManager, ImplData) constructor, and checked reflection errors surface as
  // RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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
  
  // Builds the known implementation directly from the current ImplData, with no reflection.
  protected AbstractTemplateImpl constructImpl()
  {
    return new ChangeRoleConfigGroupMembershipPopupImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final DbService service, final DbRoleConfigGroup oldGroup, final String roleType, final List<DbRole> roles, final String roleIdsJson, final List<DbRoleConfigGroup> newGroups)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(java.io.Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter, service, oldGroup, roleType, roles, roleIdsJson, newGroups);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final DbService service, final DbRoleConfigGroup oldGroup, final String roleType, final List<DbRole> roles, final String roleIdsJson, final List<DbRoleConfigGroup> newGroups)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, oldGroup, roleType, roles, roleIdsJson, newGroups);
    jamonWriter.flush();
  }
  
  // All six arguments are stored before the implementation is constructed, because its constructor
  // reads them once into final fields. Values set afterwards would not reach this render.
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final DbRoleConfigGroup oldGroup, final String roleType, final List<DbRole> roles, final String roleIdsJson, final List<DbRoleConfigGroup> newGroups)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setOldGroup(oldGroup);
    implData.setRoleType(roleType);
    implData.setRoles(roles);
    implData.setRoleIdsJson(roleIdsJson);
    implData.setNewGroups(newGroups);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the proxy after rendering, so a later call must supply every argument again.
    reset();
  }
  
  // Returns a renderer the base dialog uses to write this dialog's body through renderNoFlush,
  // with the captured arguments.
  public ModalDialogBase.ParentRenderer makeParentRenderer(final DbService service, final DbRoleConfigGroup oldGroup, final String roleType, final List<DbRole> roles, final String roleIdsJson, final List<DbRoleConfigGroup> newGroups)
  {
    return new ParentRenderer() {
      protected void renderChild(java.io.Writer jamonWriter)
        throws IOException
      {
        ChangeRoleConfigGroupMembershipPopup.this.renderNoFlush(jamonWriter, service, oldGroup, roleType, roles, roleIdsJson, newGroups);
      }
    };
  }
  
}
