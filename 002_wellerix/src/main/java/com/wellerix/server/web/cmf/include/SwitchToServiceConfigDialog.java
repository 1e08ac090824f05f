/*
 * Template proxy for an alert dialog that points the user from a role's settings to its service
 * configuration. It takes a required role and searchQuery, plus the optional modal arguments
 * inherited from the base dialog. Rendering stores the two arguments in ImplData and asks the
 * TemplateManager to build the implementation, which copies them in its constructor. The proxy
 * then writes the output and calls the inherited reset().
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.Renderer;

@org.jamon.annotations.Template(
  signature="5234CCB9531B20EBC5652DB14EB3A803",
  requiredArguments={
      @org.jamon.annotations.Argument(name="role", type="DbRole"),
      @org.jamon.annotations.Argument(name="searchQuery", type="String")},
  optionalArguments={
      @org.jamon.annotations.Argument(name="primaryActionOnEnterKey", type="boolean"),
      @org.jamon.annotations.Argument(name="backdrop", type="String"),
      @org.jamon.annotations.Argument(name="bodyClass", type="String"),
      @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"),
      @org.jamon.annotations.Argument(name="templateId", type="String"),
      @org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"),
      @org.jamon.annotations.Argument(name="topLevelModal", type="boolean"),
      @org.jamon.annotations.Argument(name="dialogClass", type="String"),
      @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"),
      @org.jamon.annotations.Argument(name="id", type="String"),
      @org.jamon.annotations.Argument(name="showModalObservable", type="String"),
      @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"),
      @org.jamon.annotations.Argument(name="addTabIndex", type="boolean")},
  methods={
      @org.jamon.annotations.Method(name="cancelButton"),
      @org.jamon.annotations.Method(name="footer"),
      @org.jamon.annotations.Method(name="dismissButton",
                                    requiredArguments={
                                        @org.jamon.annotations.Argument(name="label", type="String"),
                                        @org.jamon.annotations.Argument(name="clazz", type="String")}),
      @org.jamon.annotations.Method(name="closeButton",
                                    optionalArguments={
                                        @org.jamon.annotations.Argument(name="clazz", type="String")}),
      @org.jamon.annotations.Method(name="subtitle"),
      @org.jamon.annotations.Method(name="end"),
      @org.jamon.annotations.Method(name="title")},
  inheritanceDepth=1)
public class SwitchToServiceConfigDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  // Creates this class's own ImplData, which is what lets getImplData below cast the inherited
  // value to the narrower type.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  public SwitchToServiceConfigDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected SwitchToServiceConfigDialog(String p_path)
  {
    super(p_path);
  }
  
  // Uses the template path to locate this template when no TemplateManager is passed in.
  public SwitchToServiceConfigDialog()
  {
    super("/com/wellerix/server/web/cmf/include/SwitchToServiceConfigDialog");
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.include.SwitchToServiceConfigDialogImpl(getTemplateManager(), getImplData());
  }
  
  // Builds an implementation class chosen by the caller through reflection. That class must
  // declare a public constructor taking (TemplateManager, this ImplData). Runtime exceptions pass
  // through unchanged; checked reflection failures are wrapped in RuntimeException. An exception
  // thrown inside the constructor itself arrives wrapped in InvocationTargetException and is
  // therefore wrapped too.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
          .getConstructor(new Class[] { org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.include.SwitchToServiceConfigDialog.ImplData.class })
          .newInstance(new Object[] { getTemplateManager(), getImplData() } );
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
  
  // Captures role and searchQuery now but renders only when renderTo is called, and each call goes
  // through render, so the writer is flushed.
  public Renderer makeRenderer(final DbRole role, final String searchQuery)
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        SwitchToServiceConfigDialog.this.render(jamonWriter, role, searchQuery);
      }
    };
  }
  
  public void render(final Writer jamonWriter, final DbRole role, final String searchQuery)
    throws IOException
  {
    renderNoFlush(jamonWriter, role, searchQuery);
    jamonWriter.flush();
  }
  
  // The arguments must be stored before constructImpl runs, because the implementation reads them
  // only in its constructor. A null role makes the footer fail when it dereferences the role's
  // config group.
  public void renderNoFlush(final Writer jamonWriter, final DbRole role, final String searchQuery)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setRole(role);
    implData.setSearchQuery(searchQuery);
    // reset() runs only after a successful render. If rendering throws, it is skipped.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Used when this dialog is embedded in a parent template. It calls renderNoFlush so flushing is
  // left to the outer render.
  public ModalDialogBase.ParentRenderer makeParentRenderer(final DbRole role, final String searchQuery)
  {
    return new ModalDialogBase.ParentRenderer() {
      @Override
      protected void renderChild(final Writer jamonWriter)
        throws IOException
      {
        SwitchToServiceConfigDialog.this.renderNoFlush(jamonWriter, role, searchQuery);
      }
    };
  }
  
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  // Role and searchQuery are required arguments, so unlike optional ones they carry no "not
  // default" flag and start as null until the render methods set them.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    
    public void setRole(final DbRole p_role)
    {
      m_role = p_role;
    }
    private DbRole m_role;
    public DbRole getRole()
    {
      return m_role;
    }
    
    public void setSearchQuery(final String p_searchQuery)
    {
      m_searchQuery = p_searchQuery;
    }
    private String m_searchQuery;
    public String getSearchQuery()
    {
      return m_searchQuery;
    }
    
  }
}
