/*
 * Shows a modal dialog that asks the user to confirm a service command, as a Jamon proxy built on
 * ModalDialogBase. Its one required argument is a ServiceCommandConfirmModel, and the dialog
 * options are inherited. render and renderNoFlush store the model in ImplData, have the template
 * manager build a ServiceCommandConfirmImpl from it, and let that impl write the dialog; render
 * then flushes. makeRenderer defers the call until renderTo runs, and makeParentRenderer captures
 * the model for use when the dialog base later calls renderChild.
 */
package com.wellerix.server.web.cmf;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
    signature = "4CB163D6CAD9F1AD0B1BC2204ADB78E7",
    inheritanceDepth = 1,
    requiredArguments = @Argument(name = "mdl", type = "ServiceCommandConfirmModel"),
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
public class ServiceCommandConfirm extends com.wellerix.server.web.common.ModalDialogBase {

  // Lets a subclass template pass its own template path up the chain.
  protected ServiceCommandConfirm(String p) { super(p); }

  public ServiceCommandConfirm(org.jamon.TemplateManager p) {
    super(p);
  }

  // Binds this proxy to the path under which this template is registered.
  public ServiceCommandConfirm() {
    super("/com/wellerix/server/web/cmf/ServiceCommandConfirm");
  }

  // Holds the model beside the dialog options inherited from ModalDialogBase.ImplData.
  // renderNoFlush writes it, and the impl constructor reads it.
  static public class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    private com.wellerix.server.web.cmf.ServiceCommandConfirmModel m_mdl;
    public void setMdl(com.wellerix.server.web.cmf.ServiceCommandConfirmModel p_mdl) { m_mdl = p_mdl; }
    public com.wellerix.server.web.cmf.ServiceCommandConfirmModel getMdl() { return m_mdl; }
  }

  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter
      )
      throws java.io.IOException;
  }

  // Returning this subclass is what makes the downcast in getImplData hold.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Builds a replacement impl class by reflection. That class needs a public (TemplateManager,
  // ImplData) constructor. Unchecked exceptions pass through, and checked ones are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p
    )
  {
    try {
      return p.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Creates the standard impl directly from the same ImplData.
    return new ServiceCommandConfirmImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(
    final com.wellerix.server.web.cmf.ServiceCommandConfirmModel p_mdl)
  {

    // The model is captured now, and the rendering and flushing happen when renderTo is called.
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceCommandConfirm.this.render(jamonWriter, p_mdl);
      }
    };
  }


  public void render(final java.io.Writer jamonWriter,
    final com.wellerix.server.web.cmf.ServiceCommandConfirmModel p_mdl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,
    p_mdl
    );
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter,
    final com.wellerix.server.web.cmf.ServiceCommandConfirmModel p_mdl)
    throws java.io.IOException
  {
    ImplData  implData = getImplData();
    // Must precede constructImpl, since the impl constructor reads the model from this ImplData.
    // The data is per proxy, so one proxy serves one render at a time.
    implData.setMdl(p_mdl);
    Intf instance = (Intf) getTemplateManager().constructImpl(ServiceCommandConfirm.this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored model for the next render on this proxy. If rendering throws, this line is
    // skipped.
    reset();
  }

  public
  com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(
    final com.wellerix.server.web.cmf.ServiceCommandConfirmModel p_mdl)
  {
    // Supplies the captured model when the dialog base asks for the child content.
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceCommandConfirm.this.renderNoFlush(jamonWriter, p_mdl);
      }
    };
  }


}
