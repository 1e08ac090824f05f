/*
 * Holds the inputs of a modal popup for creating a role configuration group as a Jamon template
 * proxy, and hands them to AddRoleConfigGroupPopupImpl, which writes the markup. A call to render
 * or renderNoFlush first copies the five required arguments into the shared ImplData. It then asks
 * the template manager for an implementation bound to that ImplData, renders it and resets the
 * proxy. makeRenderer and makeParentRenderer capture the same arguments and run that call later:
 * the first for standalone output, the second for nesting inside a ModalDialogBase parent.
 * Optional dialog settings such as id travel in the inherited part of ImplData.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;

import java.util.List;

/**
 * The Jamon runtime reads this annotation to learn the required arguments and the optional ones
 * accepted here and in ModalDialogBase. It also lists the overridable units, such as footer, title
 * and end. The required list mirrors the parameters of render and the setters in ImplData.
 */
@org.jamon.annotations.Template(
  signature="C89714AB749E58B74D6A5F0FECB319C5",
  requiredArguments={ 
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "roleTypes", type = "List<String>"),
    @org.jamon.annotations.Argument(name = "baseGroupNamesMapJson", type = "String"),
    @org.jamon.annotations.Argument(name = "otherGroupNamesMapJson", type = "String"),
    @org.jamon.annotations.Argument(name = "nameToDisplayNameMapJson", type = "String")},
  optionalArguments={ 
    @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
    @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
    @org.jamon.annotations.Argument(name = "id", type = "String"),
    @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
    @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
    @org.jamon.annotations.Argument(name = "dialogClass", type = "String")},
  methods={ 
    @org.jamon.annotations.Method(name = "footer"),
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "cancelButton"),
    @org.jamon.annotations.Method(name = "closeButton",
      optionalArguments={ 
        @org.jamon.annotations.Argument(name = "clazz", type = "String")}),
    @org.jamon.annotations.Method(name = "end"),
    @org.jamon.annotations.Method(name = "dismissButton",
      requiredArguments={ 
        @org.jamon.annotations.Argument(name = "label", type = "String"),
        @org.jamon.annotations.Argument(name = "clazz", type = "String")})},
  inheritanceDepth = 1)
public class AddRoleConfigGroupPopup
  extends com.wellerix.server.web.common.ModalDialogBase {
  // The given template manager later chooses which implementation class renderNoFlush receives.
  public AddRoleConfigGroupPopup(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }

  // Lets a subclass template pass its own path up to ModalDialogBase.
  protected AddRoleConfigGroupPopup(String p_path) {
    super(p_path);
  }

  // Uses this template's own path, from which the template manager is then found.
  public AddRoleConfigGroupPopup() {
    super("/com/wellerix/server/web/cmf/AddRoleConfigGroupPopup");
  }

  // Argument holder shared by this proxy and the implementation: renderNoFlush fills it and the
  // implementation's constructor reads it.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData {
    /**
     * Used by the popup's script to build its addUrl; set before each render.
     */
    private DbService m_service;
    public void setService(DbService service)
    {
      m_service = service;
    }
    public DbService getService()
    {
      return m_service;
    }
    /**
     * Each entry becomes one option of the role-type select; a null list makes the
     * implementation's loop throw NullPointerException.
     */
    private List<String> m_roleTypes;
    public void setRoleTypes(List<String> roleTypes)
    {
      m_roleTypes = roleTypes;
    }
    public List<String> getRoleTypes()
    {
      return m_roleTypes;
    }
    /**
     * This and the two JSON strings below are written into the script without escaping, so each
     * must already be valid JavaScript text or the page script fails.
     */
    private String m_baseGroupNamesMapJson;
    public void setBaseGroupNamesMapJson(String baseGroupNamesMapJson)
    {
      m_baseGroupNamesMapJson = baseGroupNamesMapJson;
    }
    public String getBaseGroupNamesMapJson()
    {
      return m_baseGroupNamesMapJson;
    }
    private String m_otherGroupNamesMapJson;
    public void setOtherGroupNamesMapJson(String otherGroupNamesMapJson)
    {
      m_otherGroupNamesMapJson = otherGroupNamesMapJson;
    }
    public String getOtherGroupNamesMapJson()
    {
      return m_otherGroupNamesMapJson;
    }
    private String m_nameToDisplayNameMapJson;
    public void setNameToDisplayNameMapJson(String nameToDisplayNameMapJson)
    {
      m_nameToDisplayNameMapJson = nameToDisplayNameMapJson;
    }
    public String getNameToDisplayNameMapJson()
    {
      return m_nameToDisplayNameMapJson;
    }
  }
  // renderNoFlush casts the template manager's result to this type; AddRoleConfigGroupPopupImpl
  // implements it.
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf {

    abstract public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // The Jamon base calls this to create the holder, which is why the cast in getImplData holds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Builds a substitute implementation class by reflection, so that class must declare a public
  // constructor taking a TemplateManager and this ImplData. Unchecked exceptions pass through
  // unchanged. Checked ones from reflection, such as NoSuchMethodException, are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Default path: the implementation is built directly over the same shared ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new AddRoleConfigGroupPopupImpl(getTemplateManager(), getImplData());
  }

  // Nothing is written until renderTo runs, and then it goes through render, so the writer is
  // flushed.
  public org.jamon.Renderer makeRenderer(final DbService service, final List<String> roleTypes, final String baseGroupNamesMapJson, final String otherGroupNamesMapJson, final String nameToDisplayNameMapJson) {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        AddRoleConfigGroupPopup.this.render(jamonWriter, service, roleTypes, baseGroupNamesMapJson, otherGroupNamesMapJson, nameToDisplayNameMapJson);
      }
    };
  }

  // Flushes after writing; call renderNoFlush when the caller owns flushing.
  public void render(final java.io.Writer jamonWriter, final DbService service, final List<String> roleTypes, final String baseGroupNamesMapJson, final String otherGroupNamesMapJson, final String nameToDisplayNameMapJson)
    throws java.io.IOException {
    renderNoFlush(jamonWriter, service, roleTypes, baseGroupNamesMapJson, otherGroupNamesMapJson, nameToDisplayNameMapJson);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final List<String> roleTypes, final String baseGroupNamesMapJson, final String otherGroupNamesMapJson, final String nameToDisplayNameMapJson)
    throws java.io.IOException {
    // The arguments must be stored before the implementation is constructed, because its
    // constructor copies them into final fields.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setRoleTypes(roleTypes);
    implData.setBaseGroupNamesMapJson(baseGroupNamesMapJson);
    implData.setOtherGroupNamesMapJson(otherGroupNamesMapJson);
    implData.setNameToDisplayNameMapJson(nameToDisplayNameMapJson);
    // The manager may return a substitute class, so the result is used only through Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears this call's arguments from the proxy once output is written, so a later render starts
    // from defaults.
    reset();
  }

  // Used as child content of a ModalDialogBase parent; it calls renderNoFlush so flushing is left
  // to the parent.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(final DbService service, final List<String> roleTypes, final String baseGroupNamesMapJson, final String otherGroupNamesMapJson, final String nameToDisplayNameMapJson)
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException
      {
        AddRoleConfigGroupPopup.this.renderNoFlush(jamonWriter, service, roleTypes, baseGroupNamesMapJson, otherGroupNamesMapJson, nameToDisplayNameMapJson);
      }
    };
  }

}
