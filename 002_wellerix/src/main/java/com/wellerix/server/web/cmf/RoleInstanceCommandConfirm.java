/*
 * Caller-facing side of a modal dialog that asks the user to confirm a command on a role, sitting
 * directly under ModalDialogBase. The role, command name, display name, confirm message and
 * warning message are required. Each render stores them in ImplData, has the TemplateManager build
 * a RoleInstanceCommandConfirmImpl or another matching class, renders it and resets. makeRenderer
 * defers a flushed render, and makeParentRenderer lets ModalDialogBase render this dialog as its
 * child. Optional dialog settings and overridable parts are declared in the annotation.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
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
 * Inheritance depth 1 marks this as a direct ModalDialogBase child. It declares five required and
 * thirteen optional arguments, and dismissButton needs both label and clazz while closeButton
 * takes clazz optionally.
 */
@Template(
    signature = "E0454DBECD10D05D028B89607AA96DE7",
    inheritanceDepth = 1,
    requiredArguments = {
      @Argument(name="role", type="DbRole"),
      @Argument(name="cmdName", type="String"),
      @Argument(name="cmdDisplayName", type="String"),
      @Argument(name="confirmMessage", type="String"),
      @Argument(name="warningMessage", type="String")
    },
    optionalArguments = {
      @Argument(name="primaryActionOnEnterKey", type="boolean"),
      @Argument(name="backdrop", type="String"),
      @Argument(name="bodyClass", type="String"),
      @Argument(name="defaultVisible", type="boolean"),
      @Argument(name="templateId", type="String"),
      @Argument(name="focusFooterButton", type="boolean"),
      @Argument(name="topLevelModal", type="boolean"),
      @Argument(name="dialogClass", type="String"),
      @Argument(name="showCloseButton", type="boolean"),
      @Argument(name="id", type="String"),
      @Argument(name="showModalObservable", type="String"),
      @Argument(name="destroyOnClose", type="boolean"),
      @Argument(name="addTabIndex", type="boolean")
    },
    methods = {
      @Method(name="cancelButton"),
      @Method(name="footer"),
      @Method(
          name="dismissButton",
          requiredArguments = {
            @Argument(name="label", type="String"),
            @Argument(name="clazz", type="String")
          }
      ),
      @Method(
          name="closeButton",
          optionalArguments = {
            @Argument(name="clazz", type="String")
          }
      ),
      @Method(name="subtitle"),
      @Method(name="end"),
      @Method(name="title")
    }
)
public class RoleInstanceCommandConfirm extends ModalDialogBase {


  // The five required values carry no default flags; each holds whatever the last renderNoFlush
  // stored, and null before any render.
  public static class ImplData extends ModalDialogBase.ImplData {

     private DbRole m_role;
     public void setRole(final DbRole role) { this.m_role = role; }
     public DbRole getRole() { return m_role; }
     
     private String m_cmdName;
     public void setCmdName(final String cmdName) { this.m_cmdName = cmdName; }
     public String getCmdName() { return m_cmdName; }
     
     private String m_cmdDisplayName;
     public void setCmdDisplayName(final String cmdDisplayName) { this.m_cmdDisplayName = cmdDisplayName; }
     public String getCmdDisplayName() { return m_cmdDisplayName; }
     
     private String m_confirmMessage;
     public void setConfirmMessage(final String confirmMessage) { this.m_confirmMessage = confirmMessage; }
     public String getConfirmMessage() { return m_confirmMessage; }
     
     private String m_warningMessage;
     public void setWarningMessage(final String warningMessage) { this.m_warningMessage = warningMessage; }
     public String getWarningMessage() { return m_warningMessage; }
     
  }
  
  
   // Implementations must offer a renderNoFlush taking only the writer, because arguments reach
   // them through ImplData.
   public static interface Intf extends ModalDialogBase.Intf {
    void renderNoFlush(Writer jamonWriter)
    throws IOException;
  }
  
   // Returning this subclass keeps the cast in getImplData valid.
   @Override protected AbstractTemplateProxy.ImplData makeImplData() { return new ImplData(); }
   @Override public ImplData getImplData() { return (ImplData) super.getImplData(); }
   // Reflectively calls the implementation's (TemplateManager, ImplData) constructor.
   // RuntimeException is rethrown as is, and any checked failure, such as a missing constructor,
   // is wrapped in RuntimeException.
   @Override public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return (AbstractTemplateImpl)
        p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class })
          .newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  // Direct construction with this proxy's current ImplData.
  @Override protected AbstractTemplateImpl constructImpl()
  {
    return new RoleInstanceCommandConfirmImpl(getTemplateManager(), getImplData());
  }
    
  // Captures the five arguments; the dialog is rendered, and the writer flushed, only when
  // renderTo runs.
  public Renderer makeRenderer(final DbRole role, final String cmdName, final String cmdDisplayName, final String confirmMessage, final String warningMessage) {
    return new AbstractRenderer() {
      public void renderTo(Writer jamonWriter) throws IOException {
        RoleInstanceCommandConfirm.this.render(jamonWriter, role, cmdName, cmdDisplayName, confirmMessage, warningMessage);
      }
    };
  }
  // Same as renderNoFlush followed by a flush.
  public void render(Writer jamonWriter, DbRole role, String cmdName, String cmdDisplayName, String confirmMessage, String warningMessage) throws IOException {
    
    renderNoFlush(jamonWriter, role, cmdName, cmdDisplayName, confirmMessage, warningMessage);
    jamonWriter.flush();
  }
      
  // The setters must run before constructImpl, since the implementation reads ImplData when it is
  // built.
  public void renderNoFlush(Writer jamonWriter, DbRole role, String cmdName, String cmdDisplayName, String confirmMessage, String warningMessage) throws IOException {
    ImplData _jamon_implData = getImplData();
    _jamon_implData.setRole(role);
    _jamon_implData.setCmdName(cmdName);
    _jamon_implData.setCmdDisplayName(cmdDisplayName);
    _jamon_implData.setConfirmMessage(confirmMessage);
    _jamon_implData.setWarningMessage(warningMessage);
    // The TemplateManager picks the implementation class; the cast requires it to implement this
    // Intf.
    RoleInstanceCommandConfirm.Intf instance = (RoleInstanceCommandConfirm.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Not reached if rendering throws, in which case the stored arguments remain.
    reset();
  }
  
  // All five arguments are captured now, so ModalDialogBase's renderChild needs only the writer.
  public ModalDialogBase.ParentRenderer makeParentRenderer(final DbRole role, final String cmdName, final String cmdDisplayName, final String confirmMessage, final String warningMessage)
  {
    return new ModalDialogBase.ParentRenderer()
      {

        protected void renderChild(Writer jamonWriter) throws IOException {
          RoleInstanceCommandConfirm.this.renderNoFlush(jamonWriter, role, cmdName, cmdDisplayName, confirmMessage, warningMessage);
        }
      };
  }
  
  public RoleInstanceCommandConfirm(TemplateManager p_manager) { super(p_manager); }

  protected RoleInstanceCommandConfirm(String p_path) { super(p_path); }
  
  // Passes the dialog's own template path, used to find its implementation.
  public RoleInstanceCommandConfirm() { super("/com/wellerix/server/web/cmf/RoleInstanceCommandConfirm"); }
}
