/*
 * Wraps the SelectViewDialog template behind a proxy that takes one required argument, the dialog
 * element's id. A caller either renders directly with render or renderNoFlush, or uses
 * makeRenderer to get a Renderer that renders later. Each render stores the id in the shared
 * ImplData and asks the TemplateManager for an implementation built from that ImplData. It then
 * writes the output and calls reset().
 */
package com.wellerix.server.web.cmf.view;

@org.jamon.annotations.Template(
    signature = "06A55C4DBAEBAD4D13C3CED7A737953F",
    requiredArguments = {
        @org.jamon.annotations.Argument(name = "id", type = "String")
    })
public class SelectViewDialog
  extends org.jamon.AbstractTemplateProxy
{
  public SelectViewDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected SelectViewDialog(String p_path)
  {
    super(p_path);
  }
  
  public SelectViewDialog()
  {
    super("/com/wellerix/server/web/cmf/view/SelectViewDialog");
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // The class passed in must declare a public constructor taking exactly (TemplateManager,
  // ImplData). Runtime exceptions pass through unchanged, while checked reflection failures, such
  // as a missing constructor, are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class<?>[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new SelectViewDialogImpl(getTemplateManager(), getImplData());
  }
  
  
  // The id is captured now, but nothing is written until renderTo is called, and renderTo goes
  // through render, so it flushes the writer.
  public org.jamon.Renderer makeRenderer(final String id)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, id);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, String id)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, id);
    jamonWriter.flush();
  }
  
  // setId has to come before constructImpl, because the implementation copies the id out of
  // ImplData in its constructor. Setting it afterwards would leave that instance with the previous
  // or null id.
  public void renderNoFlush(java.io.Writer jamonWriter, String id)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setId(id);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private String m_id;
    public void setId(String id) { m_id = id; }
    public String getId() { return m_id; }
  }
}
