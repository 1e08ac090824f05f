/*
 * Jamon template proxy for a modal dialog that asks the user to confirm regenerating credentials
 * for a list of credential ids. A caller passes the id list to render, renderNoFlush, makeRenderer
 * or makeParentRenderer. renderNoFlush stores the list in this proxy's ImplData, has the template
 * manager build the implementation through constructImpl, renders it and then calls reset. The
 * optional dialog settings in the Template annotation live in the ModalDialogBase ImplData and get
 * their defaults in the implementation class. The ids are held on this instance's ImplData during
 * a render, so concurrent renders through one instance would share that field.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.ModalDialogBase;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Declares credentialIds as the only required argument, the optional dialog settings such as id
 * and focusFooterButton, and the named sections such as title and footer that the implementation
 * may override.
 */
@Template(
  signature = "5FB854D5C780439532BA648D3C3A205C",
  inheritanceDepth = 1,
  requiredArguments = @Argument(name = "credentialIds", type = "List<Long>"),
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
    @Argument(name = "addTabIndex", type = "boolean")
  },
  methods = {
    @Method(name = "cancelButton"),
    @Method(name = "footer"),
    @Method(name = "dismissButton", requiredArguments = {
      @Argument(name = "label", type = "String"),
      @Argument(name = "clazz", type = "String")
    }),
    @Method(name = "closeButton", optionalArguments = @Argument(name = "clazz", type = "String")),
    @Method(name = "subtitle"),
    @Method(name = "end"),
    @Method(name = "title")
  })
public class RegenerateAdConfirmation
  extends ModalDialogBase
{
  public RegenerateAdConfirmation(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RegenerateAdConfirmation(String p_path)
  {
    super(p_path);
  }
  
  // Binds the proxy to this dialog's template path.
  public RegenerateAdConfirmation()
  {
    super("/com/wellerix/server/web/cmf/RegenerateAdConfirmation");
  }
  
  // Supplies the subclass ImplData, so the cast in getImplData succeeds and the credential ids
  // have a field to live in.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  // Builds an implementation of the given class through its (TemplateManager, ImplData)
  // constructor. Unchecked exceptions raised by the reflection calls are rethrown as they are.
  // Checked ones, including an InvocationTargetException that wraps a constructor failure, are
  // wrapped in RuntimeException.
  @SuppressWarnings("unchecked")
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return (org.jamon.AbstractTemplateImpl)
        p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
               .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  // Builds the default implementation, RegenerateAdConfirmationImpl, directly without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new RegenerateAdConfirmationImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the id list so rendering can be deferred; renderTo goes through render, so the writer
  // is flushed afterwards.
  public org.jamon.Renderer makeRenderer(
    final java.util.List<Long> credentialIds
  ) {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RegenerateAdConfirmation.this.render(jamonWriter,credentialIds);
      }
    };
  }
  public void render(
    java.io.Writer jamonWriter
    , final java.util.List<Long> credentialIds
  )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,credentialIds);
    jamonWriter.flush();
  }
  public void renderNoFlush(
    java.io.Writer jamonWriter
    , final java.util.List<Long> credentialIds
  )
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The list must be on ImplData before the implementation is built, because the
    // implementation's constructor copies it into a final field.
    implData.setCredentialIds(credentialIds);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after a render that returned normally.
    reset();
  }
  
  // Lets a parent template embed this dialog: the parent calls renderChild, and the dialog renders
  // without flushing using the ids captured here.
  public ModalDialogBase.ParentRenderer makeParentRenderer(
    final java.util.List<Long> credentialIds
  ) {
    return new ParentRenderer() {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RegenerateAdConfirmation.this.renderNoFlush(jamonWriter,credentialIds);
      }
    };
  }
  // The contract the constructed implementation must meet; renderNoFlush casts the template
  // manager's result to it.
  public interface Intf
    extends ModalDialogBase.Intf
  {
    
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Carries the credential ids from the proxy to the implementation, next to the dialog settings
  // held by the base ImplData. The list is kept by reference, so changes the caller makes before
  // rendering are seen.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {
    
    private java.util.List<Long> m_credentialIds;
    public void setCredentialIds(java.util.List<Long> p_credentialIds)
    {
      m_credentialIds = p_credentialIds;
    }
    public java.util.List<Long> getCredentialIds()
    {
      return m_credentialIds;
    }
    
  }
}
