/*
 * Client-facing proxy for the modal dialog Jamon template. Callers set any dialog option through
 * fluent setters, which store the value in the nested ImplData holder together with a flag
 * recording that it was set explicitly. ModalDialogBaseImpl later reads those flags to fill in
 * defaults for unset options before rendering. ParentRenderer wraps the same proxy so a caller
 * supplying the dialog body can set options and then render, and makeRenderer adapts it to the
 * Jamon Renderer interface. Every option setter, on the proxy or on a ParentRenderer, writes into
 * the one ImplData reachable through getImplData.
 */
package com.wellerix.server.web.common;

/**
 * Declares the thirteen optional arguments with their types and the seven callable units,
 * including dismissButton's two required arguments and closeButton's optional clazz; these mirror
 * the ImplData fields and the inner units of ModalDialogBaseImpl, so adding an option means
 * changing all of them together.
 */
@org.jamon.annotations.Template(
  signature = "86C3DCACF9B7CC750AC868822104C506",
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "id", type = "String"),
    @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean"),
    @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
    @org.jamon.annotations.Argument(name = "backdrop", type = "String"),
    @org.jamon.annotations.Argument(name = "showModalObservable", type = "String"),
    @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
    @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
    @org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean"),
    @org.jamon.annotations.Argument(name = "dialogClass", type = "String"),
    @org.jamon.annotations.Argument(name = "templateId", type = "String"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
    @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean")},
  methods = {
    @org.jamon.annotations.Method(name = "cancelButton"),
    @org.jamon.annotations.Method(name = "footer"),
    @org.jamon.annotations.Method(name = "dismissButton", requiredArguments = {
      @org.jamon.annotations.Argument(name = "label", type = "String"),
      @org.jamon.annotations.Argument(name = "clazz", type = "String")}),
    @org.jamon.annotations.Method(name = "closeButton", optionalArguments = {
      @org.jamon.annotations.Argument(name = "clazz", type = "String")}),
    @org.jamon.annotations.Method(name = "subtitle"),
    @org.jamon.annotations.Method(name = "end"),
    @org.jamon.annotations.Method(name = "title")})
public abstract class ModalDialogBase
  extends org.jamon.AbstractTemplateProxy
{
  protected String id;
  protected boolean addTabIndex;
  protected boolean showCloseButton;
  protected String backdrop;
  protected String showModalObservable;
  protected boolean defaultVisible;
  protected boolean focusFooterButton;
  protected boolean primaryActionOnEnterKey;
  protected String dialogClass;
  protected String templateId;
  protected String bodyClass;
  protected boolean destroyOnClose;
  protected boolean topLevelModal;
  // Binds the proxy to a template manager; dialog options are applied afterwards through the
  // fluent setters.
  public ModalDialogBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  // Path-based form, protected so only subclasses can use it.
  protected ModalDialogBase(String p_path)
  {
    super(p_path);
  }
  // Holds every option as a value plus an __IsNotDefault flag; the flag, not the value, tells
  // ModalDialogBaseImpl whether to substitute a default, so a null or false value can still be an
  // explicit choice.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private String m_id;
    private boolean m_id__IsNotDefault;
    /**
     * Setting the flag on every call means an explicit value always wins over the default, even
     * when it equals the default or is null: setId(null) leaves the flag true, so the default
     * "modalDialog" is never applied and the id stays null.
     */
    public void setId(String p_id)
    {
      m_id = p_id;
      m_id__IsNotDefault = true;
    }
    public String getId()
    {
      return m_id;
    }
    /**
     * Read by the default-filling step in ModalDialogBaseImpl; false there means setId was never
     * called.
     */
    public boolean getId__IsNotDefault()
    {
      return m_id__IsNotDefault;
    }
    /**
     * Before defaults are filled in, an unset boolean reads false through its getter even though
     * most of these options default to true, so code inspecting ImplData must check the flag
     * rather than the value.
     */
    private boolean m_addTabIndex;
    private boolean m_addTabIndex__IsNotDefault;
    public void setAddTabIndex(boolean p_addTabIndex)
    {
      m_addTabIndex = p_addTabIndex;
      m_addTabIndex__IsNotDefault = true;
    }
    public boolean getAddTabIndex()
    {
      return m_addTabIndex;
    }
    public boolean getAddTabIndex__IsNotDefault()
    {
      return m_addTabIndex__IsNotDefault;
    }
    private boolean m_showCloseButton;
    private boolean m_showCloseButton__IsNotDefault;
    public void setShowCloseButton(boolean p_showCloseButton)
    {
      m_showCloseButton = p_showCloseButton;
      m_showCloseButton__IsNotDefault = true;
    }
    public boolean getShowCloseButton()
    {
      return m_showCloseButton;
    }
    public boolean getShowCloseButton__IsNotDefault()
    {
      return m_showCloseButton__IsNotDefault;
    }
    /**
     * Backdrop is a string rather than a boolean; its default is the text "true", and it reaches
     * the client script as a quoted string.
     */
    private String m_backdrop;
    private boolean m_backdrop__IsNotDefault;
    public void setBackdrop(String p_backdrop)
    {
      m_backdrop = p_backdrop;
      m_backdrop__IsNotDefault = true;
    }
    public String getBackdrop()
    {
      return m_backdrop;
    }
    public boolean getBackdrop__IsNotDefault()
    {
      return m_backdrop__IsNotDefault;
    }
    /**
     * A null here, whether left unset or set explicitly, leaves out the showModal data binding at
     * render time.
     */
    private String m_showModalObservable;
    private boolean m_showModalObservable__IsNotDefault;
    public void setShowModalObservable(String p_showModalObservable)
    {
      m_showModalObservable = p_showModalObservable;
      m_showModalObservable__IsNotDefault = true;
    }
    public String getShowModalObservable()
    {
      return m_showModalObservable;
    }
    public boolean getShowModalObservable__IsNotDefault()
    {
      return m_showModalObservable__IsNotDefault;
    }
    private boolean m_defaultVisible;
    private boolean m_defaultVisible__IsNotDefault;
    public void setDefaultVisible(boolean p_defaultVisible)
    {
      m_defaultVisible = p_defaultVisible;
      m_defaultVisible__IsNotDefault = true;
    }
    public boolean getDefaultVisible()
    {
      return m_defaultVisible;
    }
    public boolean getDefaultVisible__IsNotDefault()
    {
      return m_defaultVisible__IsNotDefault;
    }
    private boolean m_focusFooterButton;
    private boolean m_focusFooterButton__IsNotDefault;
    public void setFocusFooterButton(boolean p_focusFooterButton)
    {
      m_focusFooterButton = p_focusFooterButton;
      m_focusFooterButton__IsNotDefault = true;
    }
    public boolean getFocusFooterButton()
    {
      return m_focusFooterButton;
    }
    public boolean getFocusFooterButton__IsNotDefault()
    {
      return m_focusFooterButton__IsNotDefault;
    }
    private boolean m_primaryActionOnEnterKey;
    private boolean m_primaryActionOnEnterKey__IsNotDefault;
    public void setPrimaryActionOnEnterKey(boolean p_primaryActionOnEnterKey)
    {
      m_primaryActionOnEnterKey = p_primaryActionOnEnterKey;
      m_primaryActionOnEnterKey__IsNotDefault = true;
    }
    public boolean getPrimaryActionOnEnterKey()
    {
      return m_primaryActionOnEnterKey;
    }
    public boolean getPrimaryActionOnEnterKey__IsNotDefault()
    {
      return m_primaryActionOnEnterKey__IsNotDefault;
    }
    private String m_dialogClass;
    private boolean m_dialogClass__IsNotDefault;
    public void setDialogClass(String p_dialogClass)
    {
      m_dialogClass = p_dialogClass;
      m_dialogClass__IsNotDefault = true;
    }
    public String getDialogClass()
    {
      return m_dialogClass;
    }
    public boolean getDialogClass__IsNotDefault()
    {
      return m_dialogClass__IsNotDefault;
    }
    /**
     * A non-null template id turns the output from a live dialog with its own initialization
     * script into a text/html script block carrying that id.
     */
    private String m_templateId;
    private boolean m_templateId__IsNotDefault;
    public void setTemplateId(String p_templateId)
    {
      m_templateId = p_templateId;
      m_templateId__IsNotDefault = true;
    }
    public String getTemplateId()
    {
      return m_templateId;
    }
    public boolean getTemplateId__IsNotDefault()
    {
      return m_templateId__IsNotDefault;
    }
    private String m_bodyClass;
    private boolean m_bodyClass__IsNotDefault;
    public void setBodyClass(String p_bodyClass)
    {
      m_bodyClass = p_bodyClass;
      m_bodyClass__IsNotDefault = true;
    }
    public String getBodyClass()
    {
      return m_bodyClass;
    }
    public boolean getBodyClass__IsNotDefault()
    {
      return m_bodyClass__IsNotDefault;
    }
    private boolean m_destroyOnClose;
    private boolean m_destroyOnClose__IsNotDefault;
    public void setDestroyOnClose(boolean p_destroyOnClose)
    {
      m_destroyOnClose = p_destroyOnClose;
      m_destroyOnClose__IsNotDefault = true;
    }
    public boolean getDestroyOnClose()
    {
      return m_destroyOnClose;
    }
    public boolean getDestroyOnClose__IsNotDefault()
    {
      return m_destroyOnClose__IsNotDefault;
    }
    /**
     * The only boolean option whose default is false, so for this one the field's initial false
     * already matches the default.
     */
    private boolean m_topLevelModal;
    private boolean m_topLevelModal__IsNotDefault;
    public void setTopLevelModal(boolean p_topLevelModal)
    {
      m_topLevelModal = p_topLevelModal;
      m_topLevelModal__IsNotDefault = true;
    }
    public boolean getTopLevelModal()
    {
      return m_topLevelModal;
    }
    public boolean getTopLevelModal__IsNotDefault()
    {
      return m_topLevelModal__IsNotDefault;
    }
  }
  // Narrows the inherited data holder so the fluent setters can reach the typed options; if the
  // holder were of any other type, this cast would throw ClassCastException.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Each fluent setter writes through to ImplData and returns this so calls can be chained; being
  // final, subclasses cannot skip marking the option as explicitly set.
  public final ModalDialogBase setId(String p_id)
  {
    (getImplData()).setId(p_id);
    return this;
  }
  
  public final ModalDialogBase setAddTabIndex(boolean p_addTabIndex)
  {
    (getImplData()).setAddTabIndex(p_addTabIndex);
    return this;
  }
  
  public final ModalDialogBase setShowCloseButton(boolean p_showCloseButton)
  {
    (getImplData()).setShowCloseButton(p_showCloseButton);
    return this;
  }
  
  public final ModalDialogBase setBackdrop(String p_backdrop)
  {
    (getImplData()).setBackdrop(p_backdrop);
    return this;
  }
  
  public final ModalDialogBase setShowModalObservable(String p_showModalObservable)
  {
    (getImplData()).setShowModalObservable(p_showModalObservable);
    return this;
  }
  
  public final ModalDialogBase setDefaultVisible(boolean p_defaultVisible)
  {
    (getImplData()).setDefaultVisible(p_defaultVisible);
    return this;
  }
  
  public final ModalDialogBase setFocusFooterButton(boolean p_focusFooterButton)
  {
    (getImplData()).setFocusFooterButton(p_focusFooterButton);
    return this;
  }
  
  public final ModalDialogBase setPrimaryActionOnEnterKey(boolean p_primaryActionOnEnterKey)
  {
    (getImplData()).setPrimaryActionOnEnterKey(p_primaryActionOnEnterKey);
    return this;
  }
  
  public final ModalDialogBase setDialogClass(String p_dialogClass)
  {
    (getImplData()).setDialogClass(p_dialogClass);
    return this;
  }
  
  public final ModalDialogBase setTemplateId(String p_templateId)
  {
    (getImplData()).setTemplateId(p_templateId);
    return this;
  }
  
  public final ModalDialogBase setBodyClass(String p_bodyClass)
  {
    (getImplData()).setBodyClass(p_bodyClass);
    return this;
  }
  
  public final ModalDialogBase setDestroyOnClose(boolean p_destroyOnClose)
  {
    (getImplData()).setDestroyOnClose(p_destroyOnClose);
    return this;
  }
  
  public final ModalDialogBase setTopLevelModal(boolean p_topLevelModal)
  {
    (getImplData()).setTopLevelModal(p_topLevelModal);
    return this;
  }
  // As an inner class, each ParentRenderer belongs to one ModalDialogBase instance and shares its
  // ImplData, so setting an option here is the same as setting it on the enclosing proxy.
  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
    }
    /**
     * Supplies the output; subclasses implement it, and it is the only thing renderNoFlush calls.
     */
    protected abstract void renderChild(java.io.Writer jamonWriter)
      throws java.io.IOException;
    /**
     * These setters return the renderer rather than the proxy, so a chain that begins on the
     * renderer stays typed as a ParentRenderer and can end with render.
     */
    public final ParentRenderer setId(String p_id)
    {
      ModalDialogBase.this.setId(p_id);
      return this;
    }
    public final ParentRenderer setAddTabIndex(boolean p_addTabIndex)
    {
      ModalDialogBase.this.setAddTabIndex(p_addTabIndex);
      return this;
    }
    public final ParentRenderer setShowCloseButton(boolean p_showCloseButton)
    {
      ModalDialogBase.this.setShowCloseButton(p_showCloseButton);
      return this;
    }
    public final ParentRenderer setBackdrop(String p_backdrop)
    {
      ModalDialogBase.this.setBackdrop(p_backdrop);
      return this;
    }
    public final ParentRenderer setShowModalObservable(String p_showModalObservable)
    {
      ModalDialogBase.this.setShowModalObservable(p_showModalObservable);
      return this;
    }
    public final ParentRenderer setDefaultVisible(boolean p_defaultVisible)
    {
      ModalDialogBase.this.setDefaultVisible(p_defaultVisible);
      return this;
    }
    public final ParentRenderer setFocusFooterButton(boolean p_focusFooterButton)
    {
      ModalDialogBase.this.setFocusFooterButton(p_focusFooterButton);
      return this;
    }
    public final ParentRenderer setPrimaryActionOnEnterKey(boolean p_primaryActionOnEnterKey)
    {
      ModalDialogBase.this.setPrimaryActionOnEnterKey(p_primaryActionOnEnterKey);
      return this;
    }
    public final ParentRenderer setDialogClass(String p_dialogClass)
    {
      ModalDialogBase.this.setDialogClass(p_dialogClass);
      return this;
    }
    public final ParentRenderer setTemplateId(String p_templateId)
    {
      ModalDialogBase.this.setTemplateId(p_templateId);
      return this;
    }
    public final ParentRenderer setBodyClass(String p_bodyClass)
    {
      ModalDialogBase.this.setBodyClass(p_bodyClass);
      return this;
    }
    public final ParentRenderer setDestroyOnClose(boolean p_destroyOnClose)
    {
      ModalDialogBase.this.setDestroyOnClose(p_destroyOnClose);
      return this;
    }
    public final ParentRenderer setTopLevelModal(boolean p_topLevelModal)
    {
      ModalDialogBase.this.setTopLevelModal(p_topLevelModal);
      return this;
    }
    /**
     * Flushes only after the whole output is written; when embedding this in a larger page,
     * renderNoFlush avoids flushing the writer partway through.
     */
    public void render(java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      renderNoFlush(jamonWriter);
      jamonWriter.flush();
    }
    
    /**
     * Delegates straight to renderChild, so whatever the subclass writes there is the entire
     * output of this renderer.
     */
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      renderChild(jamonWriter);
    }
    
    /**
     * Wraps this renderer in a Jamon Renderer whose renderTo calls render, so output produced this
     * way is flushed at the end.
     */
    public org.jamon.Renderer makeRenderer()
    {
      return new org.jamon.AbstractRenderer()
        {
          @Override public void renderTo(java.io.Writer jamonWriter)
            throws java.io.IOException
          {
            ParentRenderer.this.render(jamonWriter);
          }
        };
    }
    
  }
  // Empty marker type that ModalDialogBaseImpl implements to tie it to this proxy.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
  }
}
