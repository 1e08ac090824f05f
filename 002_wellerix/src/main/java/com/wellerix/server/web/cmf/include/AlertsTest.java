/*
 * Drives rendering of a modal dialog that reports a test alert's response, built on
 * ModalDialogBase and the Jamon template runtime. Callers pass response, role and roleHandler to
 * render, to renderNoFlush or to one of the renderer factories. renderNoFlush stores them in the
 * proxy's ImplData, has the TemplateManager build an AlertsTestImpl that copies them out, writes
 * through that instance and then calls reset(). ImplData is the state shared between this proxy
 * and the Impl, so any optional dialog settings must already be in it when a render call starts.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.server.web.common.ModalDialogBase;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;

/**
 * Lists response, role and roleHandler as the required arguments; every optional argument and the
 * title, footer and button methods come from the dialog base, one inheritance level up.
 */
@org.jamon.annotations.Template(signature="5E687D65F8938116D01EFC187F342E7E", requiredArguments = {@org.jamon.annotations.Argument(name = "response", type = "String"), @org.jamon.annotations.Argument(name = "role", type = "DbRole"), @org.jamon.annotations.Argument(name = "roleHandler", type = "RoleHandler")}, optionalArguments = {@org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean"), @org.jamon.annotations.Argument(name = "backdrop", type = "String"), @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"), @org.jamon.annotations.Argument(name = "templateId", type = "String"), @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"), @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean"), @org.jamon.annotations.Argument(name = "dialogClass", type = "String"), @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"), @org.jamon.annotations.Argument(name = "id", type = "String"), @org.jamon.annotations.Argument(name = "showModalObservable", type = "String"), @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"), @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean")}, methods={@org.jamon.annotations.Method(name="cancelButton", requiredArguments={}), @org.jamon.annotations.Method(name="footer", requiredArguments={}), @org.jamon.annotations.Method(name="dismissButton", requiredArguments={@org.jamon.annotations.Argument(name="label", type="String"), @org.jamon.annotations.Argument(name="clazz", type="String")}), @org.jamon.annotations.Method(name="closeButton", requiredArguments={}, optionalArguments={@org.jamon.annotations.Argument(name="clazz", type="String")}), @org.jamon.annotations.Method(name="subtitle", requiredArguments={}), @org.jamon.annotations.Method(name="end", requiredArguments={}), @org.jamon.annotations.Method(name="title", requiredArguments={})}, inheritanceDepth=1)
public class AlertsTest
  extends ModalDialogBase
{
  
  public AlertsTest(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Takes a template path so a subclass can point the proxy at its own template.
  protected AlertsTest(String p_path)
  {
    super(p_path);
  }
  
  // Binds the proxy to this template's fixed path.
  public AlertsTest()
  {
    super("/com/wellerix/server/web/cmf/include/AlertsTest");
  }
  

  // Holds the three required arguments; unlike optional ones they carry no __IsNotDefault flag,
  // because renderNoFlush sets all three on every call.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {
    
    private String m_response;
    public void setResponse(String response)
    {
      m_response = response;
    }
    public String getResponse()
    {
      return m_response;
    }
    
    private DbRole m_role;
    public void setRole(DbRole role)
    {
      m_role = role;
    }
    public DbRole getRole()
    {
      return m_role;
    }
    
    private RoleHandler m_roleHandler;
    public void setRoleHandler(RoleHandler roleHandler)
    {
      m_roleHandler = roleHandler;
    }
    public RoleHandler getRoleHandler()
    {
      return m_roleHandler;
    }
    
  }
  
  public interface Intf
    extends ModalDialogBase.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    // The cast holds because makeImplData is overridden to create this subclass.
    return (ImplData) super.getImplData();
  }
  
  @SuppressWarnings("unchecked")
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Looks up a public constructor taking (TemplateManager, AlertsTest.ImplData), so any Impl
      // class passed in must declare exactly that signature.
      return p_class
        .getConstructor(org.jamon.TemplateManager.class,
                        ImplData.class)
        .newInstance(getTemplateManager(),
                     getImplData());
    }
    catch (RuntimeException e)
    {
      // Runtime exceptions pass through unchanged; checked reflection failures, such as a missing
      // constructor or one that throws, are wrapped below.
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    // Builds the Impl directly, without reflection.
    return new AlertsTestImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer(final String response, final DbRole role, final RoleHandler roleHandler)
  {
    // Captures the arguments now; each renderTo call goes through render, so output is flushed
    // when it finishes.
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AlertsTest.this.render(jamonWriter, response, role, roleHandler);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, String response, DbRole role, RoleHandler roleHandler)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, response, role, roleHandler);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, String response, DbRole role, RoleHandler roleHandler)
    throws java.io.IOException
  {
    // All three setters must run before constructImpl, since the Impl constructor reads the values
    // out of ImplData once.
    ImplData implData = getImplData();
    implData.setResponse(response);
    implData.setRole(role);
    implData.setRoleHandler(roleHandler);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs once the Impl has written its output; an IOException from the writer propagates before
    // this line is reached.
    reset();
  }
  
  public ParentRenderer makeParentRenderer(final String response, final DbRole role, final RoleHandler roleHandler)
  {
    // For nesting in another template: renderChild writes without flushing, leaving the flush to
    // the outer render.
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AlertsTest.this.renderNoFlush(jamonWriter, response, role, roleHandler);
      }
    };
  }
  
}
