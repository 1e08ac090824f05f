/*
 * Renders the Impala service summary from one list of label, description and link items.
 * renderNoFlush stores the list in ImplData, the TemplateManager builds ImpalaServiceSummaryImpl
 * from that ImplData, the implementation writes to the writer, and reset follows. render adds a
 * flush, and makeRenderer defers the whole call.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.LabelDescriptionAndLink;

import java.util.List;

/**
 * The single required argument, items, has no default, and there are no optional arguments.
 */
@org.jamon.annotations.Template(
    requiredArguments =
    {
      @org.jamon.annotations.Argument(name = "items", type = "List<LabelDescriptionAndLink>")
    },
    optionalArguments =
    {

    },
  signature = "FA9A40AF140A4E3162B2848E089F6A81"
)
public class ImpalaServiceSummary
  extends org.jamon.AbstractTemplateProxy
{
  public ImpalaServiceSummary(org.jamon.TemplateManager p_manager)
  { super(p_manager); }

  protected ImpalaServiceSummary(String p_path)
  { super(p_path); }

  public ImpalaServiceSummary()
  { super("/com/wellerix/server/web/cmf/include/ImpalaServiceSummary"); }

  // Holds the list reference as passed. The setter does not copy it, so the implementation sees
  // the same list object.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setItems(List<LabelDescriptionAndLink> items)
    { m_items = items; }
    private List<LabelDescriptionAndLink> m_items;
    public List<LabelDescriptionAndLink> getItems()
    { return m_items; }

  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImpalaServiceSummary.ImplData();
  }

  @Override
  public ImpalaServiceSummary.ImplData getImplData()
  {
    return (ImpalaServiceSummary.ImplData) super.getImplData();
  }


  // Reflection needs p_class to declare a public constructor taking a TemplateManager and this
  // ImplData, as ImpalaServiceSummaryImpl does. Checked failures are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    { throw e; }
    catch (Exception e)
    { throw new RuntimeException(e); }
  }
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  { return new ImpalaServiceSummaryImpl(getTemplateManager(), getImplData()); }
  static public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Nothing is written until renderTo, which calls render and therefore flushes.
  public org.jamon.Renderer makeRenderer(final List<LabelDescriptionAndLink> items)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ImpalaServiceSummary.this.render(jamonWriter, items);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final List<LabelDescriptionAndLink> items)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, items);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final List<LabelDescriptionAndLink> items)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The list must be stored before constructImpl, because the implementation reads items from
    // ImplData in its constructor.
    implData.setItems(items);
    ImpalaServiceSummary.Intf instance = (ImpalaServiceSummary.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
