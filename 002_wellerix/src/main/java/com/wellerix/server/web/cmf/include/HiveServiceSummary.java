/*
 * Exposes a template with a single required argument: a list of label, description and link items.
 * renderNoFlush stores the items in the ImplData, then has the template manager build an
 * implementation from this proxy. The implementation writes the output, after which the proxy
 * resets; render adds a flush, and makeRenderer defers the call until renderTo.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.LabelDescriptionAndLink;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature="FA9A40AF140A4E3162B2848E089F6A81", requiredArguments={@Argument(name="items", type="List<LabelDescriptionAndLink>")})
public class HiveServiceSummary
  extends AbstractTemplateProxy
{
  
  public HiveServiceSummary(TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected HiveServiceSummary(String p_path)
  {
    super(p_path);
  }
  
  public HiveServiceSummary()
  {
    super("/com/wellerix/server/web/cmf/include/HiveServiceSummary");
  }
  
  // implementation details for <& HiveServiceSummary &>
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    
    
    /**
     * Holds the items from the moment renderNoFlush stores them until the implementation's
     * constructor reads them.
     */
    private List<LabelDescriptionAndLink> m_items;
    
    public void setItems(List<LabelDescriptionAndLink> p_items)
    {
      this.m_items = p_items;
    }
    
    public List<LabelDescriptionAndLink> getItems()
    {
      return m_items;
    }
    
  }
  
  
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    
    void renderNoFlush(Writer p_jamonWriter)
      throws IOException;
    
  }
  
  @Override protected ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Implementations must have a (TemplateManager, ImplData) constructor. Checked reflection
      // failures are wrapped in a RuntimeException with the cause kept, while runtime exceptions
      // pass through unwrapped.
      return p_class.getConstructor(new Class [] { TemplateManager.class, ImplData.class}).newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new HiveServiceSummaryImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer(final List<LabelDescriptionAndLink> items)
  {
    return new AbstractRenderer()
    {
      @Override public void renderTo(Writer jamonWriter) throws IOException
      {
        HiveServiceSummary.this.render(jamonWriter, items);
      }
    }
    ;
  }
  
  public void render(Writer p_jamonWriter,List<LabelDescriptionAndLink> items)
    throws IOException
  {
    renderNoFlush(p_jamonWriter,items);
    p_jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer p_jamonWriter,List<LabelDescriptionAndLink> items)
    throws IOException
  {
    ImplData __jamon_implData = getImplData();
    __jamon_implData.setItems(items);
    // The implementation is built only after the items are stored, so it sees them.
    Intf __jamon_intf = (Intf) getTemplateManager().constructImpl(this);
    __jamon_intf.renderNoFlush(p_jamonWriter);
    // reset runs only when rendering returns normally; an exception skips it.
    reset();
  }
  
}
