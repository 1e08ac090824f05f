/*
 * Defines the caller-facing side of an abstract role-instance page template built on the Jamon
 * library. Chained setters store optional arguments in the shared ImplData, and concrete
 * subclasses supply the required role and role handler when they render. ParentRenderer lets a
 * child page be wrapped in this layout: its makeParentRenderer captures the role and handler, then
 * hands ClustersBase a renderer that calls back into the child. ImplData records, for each
 * optional argument declared at this level, whether a setter ran, so the implementation side can
 * fill in defaults for the rest.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The annotation lists role and roleHandler as required and eight optional arguments, plus the
 * four overridable methods, so the TemplateManager can match proxy and implementation.
 */
@Template(
    signature = "5026F583B8492C29011569702EF3A48E",
    inheritanceDepth = 3,
    requiredArguments = {
      @Argument(name="role", type="DbRole"),
      @Argument(name="roleHandler", type="RoleHandler")
    },
    optionalArguments = {
      @Argument(name="pageId", type="String"),
      @Argument(name="pageClass", type="String"),
      @Argument(name="loggedIn", type="boolean"),
      @Argument(name="allowNoLicense", type="boolean"),
      @Argument(name="bodyClass", type="String"),
      @Argument(name="selectedAppTab", type="String"),
      @Argument(name="selectedPathType", type="CmfPath.Type"),
      @Argument(name="timeControlModel", type="TimeControlModel")
    },
    methods = {
      @Method(name="bodyclass"),
      @Method(name="renderTitleBar"),
      @Method(name="pageclass"),
      @Method(name="title")
    }
)
public abstract class RoleInstanceBase extends ClustersBase {
  protected TimeControlModel timeControlModel;
  protected CmfPath.Type selectedPathType;

  // Child templates subclass this to be wrapped by the role-instance layout; each setter writes
  // straight into the enclosing proxy's state and returns the same renderer.
  public abstract class ParentRenderer {
    protected ParentRenderer() {}

    /**
     * Returning this lets several optional arguments be set in one chained expression before
     * makeParentRenderer is called.
     */
    public final RoleInstanceBase.ParentRenderer setPageId(String p_pageId) { RoleInstanceBase.this.setPageId(p_pageId);  return this; }
    public final RoleInstanceBase.ParentRenderer setPageClass(String p_pageClass) { RoleInstanceBase.this.setPageClass(p_pageClass);  return this; }
    public final RoleInstanceBase.ParentRenderer setLoggedIn(boolean p_loggedIn) { RoleInstanceBase.this.setLoggedIn(p_loggedIn);  return this; }
    public final RoleInstanceBase.ParentRenderer setAllowNoLicense(boolean p_allowNoLicense) { RoleInstanceBase.this.setAllowNoLicense(p_allowNoLicense);  return this; }
    public final RoleInstanceBase.ParentRenderer setBodyClass(String p_bodyClass) { RoleInstanceBase.this.setBodyClass(p_bodyClass);  return this; }
    public final RoleInstanceBase.ParentRenderer setSelectedAppTab(String p_selectedAppTab) { RoleInstanceBase.this.setSelectedAppTab(p_selectedAppTab);  return this; }
    public final RoleInstanceBase.ParentRenderer setSelectedPathType(CmfPath.Type p_selectedPathType) { RoleInstanceBase.this.setSelectedPathType(p_selectedPathType);  return this; }
    public final RoleInstanceBase.ParentRenderer setTimeControlModel(TimeControlModel p_timeControlModel) { RoleInstanceBase.this.setTimeControlModel(p_timeControlModel);  return this;
    }

    /**
     * Each concrete child implements this to write its own body, receiving the role and handler
     * that this layout requires.
     */
    protected abstract void renderChild(Writer paramWriter, DbRole paramDbRole, RoleHandler paramRoleHandler)
      throws IOException;

    /**
     * Adapts to the next layout up: the returned renderer's no-argument renderChild closes over
     * role and roleHandler, so ClustersBase can render the child without knowing either argument.
     */
    public ClustersBase.ParentRenderer makeParentRenderer(final DbRole role, final RoleHandler roleHandler) {
      return new ClustersBase.ParentRenderer()
      {
        @Override
        protected void renderChild(Writer jamonWriter) throws IOException {
          // The qualified this reaches the outer ParentRenderer, not the anonymous ClustersBase
          // one, so the child's three-argument renderChild runs.
          RoleInstanceBase.ParentRenderer.this.renderChild(jamonWriter, role, roleHandler);
        }
      };
    }
  }

  // Holds the argument values for one render; role and roleHandler have no default flag because
  // they are required.
  public static class ImplData extends ClustersBase.ImplData {

     private DbRole m_role;
     public void setRole(final DbRole role) { this.m_role = role; }
     public DbRole getRole() { return m_role; }
     
     private RoleHandler m_roleHandler;
     public void setRoleHandler(final RoleHandler roleHandler) { this.m_roleHandler = roleHandler; }
     public RoleHandler getRoleHandler() { return m_roleHandler; }
     
     private CmfPath.Type m_selectedPathType;
     /**
      * The flag is set even when the value is null, so an explicit null is kept and not replaced
      * by the default.
      */
     public void setSelectedPathType(final CmfPath.Type selectedPathType) { this.m_selectedPathType = selectedPathType; m_selectedPathType__IsNotDefault = true; }
     public CmfPath.Type getSelectedPathType() { return m_selectedPathType; }
     private boolean m_selectedPathType__IsNotDefault;
     public boolean getSelectedPathType__IsNotDefault() { return m_selectedPathType__IsNotDefault; }
     
     private TimeControlModel m_timeControlModel;
     public void setTimeControlModel(final TimeControlModel timeControlModel) { this.m_timeControlModel = timeControlModel; m_timeControlModel__IsNotDefault = true; }
     public TimeControlModel getTimeControlModel() { return m_timeControlModel; }
     private boolean m_timeControlModel__IsNotDefault;
     public boolean getTimeControlModel__IsNotDefault() { return m_timeControlModel__IsNotDefault; }
     
  }
  
   // The cast holds only when the concrete proxy's makeImplData returns a subtype of this
   // ImplData, as RoleInstanceCharts does.
   @Override public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
   // The value stays in ImplData until the implementation's constructor copies it during the next
   // render.
   public final RoleInstanceBase setSelectedPathType(CmfPath.Type p_selectedPathType)
  {
    getImplData().setSelectedPathType(p_selectedPathType);
    return this;
  }
  public final RoleInstanceBase setTimeControlModel(TimeControlModel p_timeControlModel)
  {
    getImplData().setTimeControlModel(p_timeControlModel);
    return this;
  }
  
  // Both constructors only delegate to ClustersBase, one with a TemplateManager and the other with
  // a template path.
  public RoleInstanceBase(TemplateManager p_manager) { super(p_manager); }

  protected RoleInstanceBase(String p_path) { super(p_path); }
  
  // Marker type that ties implementations of this layout into the ClustersBase interface chain.
  public static interface Intf extends ClustersBase.Intf {}
}
