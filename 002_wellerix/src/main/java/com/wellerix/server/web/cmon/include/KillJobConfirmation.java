/*
 * Renders a confirmation dialog template that extends ConfirmationDialogBase and takes a database
 * service and an activity id. render and renderNoFlush store both values in ImplData, and the
 * template manager builds a KillJobConfirmationImpl from that data. The implementation writes the
 * output, and the proxy is then reset. The annotation lists the optional arguments and methods
 * this template carries alongside its base. makeParentRenderer wraps the same render step in the
 * base class's ParentRenderer type, for callers that drive rendering through it.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.include.ConfirmationDialogBase;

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
 * Only service and activityId are render parameters; none of the optional arguments listed here
 * are passed by render. Among the methods, closeButton takes an optional clazz, while
 * dismissButton requires both label and clazz.
 */
@Template(
    signature = "F1C168A6D325C947B7D3DC8374521A09"
    ,inheritanceDepth=2
    ,requiredArguments = { @Argument(name="service", type="DbService"), @Argument(name="activityId", type="String") }
    ,optionalArguments = { @Argument(name="focusFooterButton", type="boolean"), @Argument(name="destroyOnClose", type="boolean"), @Argument(name="id", type="String"), @Argument(name="defaultVisible", type="boolean"), @Argument(name="dialogClass", type="String"), @Argument(name="showCloseButton", type="boolean") }
    ,methods = { @Method(
      name="footer",
      optionalArguments = {  }),  @Method(
      name="title",
      optionalArguments = {  }), @Method(
      name="confirmationButtonText",
      optionalArguments = {  }), @Method(
      name="cancelButton",
      optionalArguments = {  }), @Method(
      name="closeButton",
      optionalArguments = { @Argument(name="clazz", type="String") }), @Method(
      name="cancelButtonText",
      optionalArguments = {  }), @Method(
      name="end",
      optionalArguments = {  }), @Method(
      name="dismissButton",
      requiredArguments = { @Argument(name="label", type="String"), @Argument(name="clazz", type="String") }) }
  )
public class KillJobConfirmation
  extends ConfirmationDialogBase
{
  public KillJobConfirmation(TemplateManager p_manager) 
  {
    super(p_manager);
  }
  
  protected KillJobConfirmation(String p_path) { super(p_path); }
  
  public KillJobConfirmation() 
  {
    super("/com/wellerix/server/web/cmon/include/KillJobConfirmation");
  }
  
  // Extends the base ImplData so the base template's data travels in the same object as service
  // and activityId.
  public static class ImplData extends ConfirmationDialogBase.ImplData
  {
    private DbService m_service;
    public void setService(DbService p_service) { m_service = p_service; }
    public DbService getService() { return m_service; }
    private String m_activityId;
    public void setActivityId(String p_activityId) { m_activityId = p_activityId; }
    public String getActivityId() { return m_activityId; }
  }
  
  public interface Intf
    extends ConfirmationDialogBase.Intf
  {
    
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
    
  }
  
  // Returns this subclass so the cast in getImplData holds. Returning a base ImplData would make
  // that cast throw ClassCastException.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override public ImplData getImplData() { return (ImplData) super.getImplData(); }
  

  // Reflective construction needs a public (TemplateManager, ImplData) constructor. Checked
  // failures are wrapped in RuntimeException, and runtime exceptions pass through.
  public AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected AbstractTemplateImpl constructImpl() {
    return new KillJobConfirmationImpl(getTemplateManager(), getImplData());
  }
  

  // The renderer captures service and activityId, and each renderTo calls render, which flushes.
  public Renderer makeRenderer(final DbService service, final String activityId)
  {
    return new AbstractRenderer() {
      public void renderTo(Writer jamonWriter) throws IOException {
        KillJobConfirmation.this.render(jamonWriter, service, activityId);
      }
    };
  }
  

  public void render(Writer jamonWriter, DbService service, String activityId)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, activityId);
    jamonWriter.flush();
  }
  
  // Both values go into ImplData before constructImpl, because the implementation is built from
  // this same ImplData.
  public void renderNoFlush(Writer jamonWriter, DbService service, String activityId) throws IOException {
    ImplData implData = getImplData();
    
    implData.setService(service);
    
    implData.setActivityId(activityId);
    

    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // The returned ParentRenderer's renderChild renders this template with the captured arguments
  // through renderNoFlush. It does not flush, so flushing is left to whatever drives the outer
  // render.
  public ParentRenderer makeParentRenderer(final DbService service, final String activityId) {
    return new ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        KillJobConfirmation.this.renderNoFlush(jamonWriter, service, activityId);
      }
    };
  }
}
