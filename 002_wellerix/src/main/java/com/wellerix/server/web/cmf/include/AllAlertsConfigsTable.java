/*
 * Proxy for a table that lists alert settings of one alert item type across a set of AlertData
 * entries. render, renderNoFlush and makeRenderer all end in renderNoFlush, which stores type and
 * data in ImplData, has the template manager build an AllAlertsConfigsTableImpl from that
 * ImplData, renders it and then resets. The optional hidden flag is set beforehand through the
 * chainable setHidden. When it is left unset, the implementation defaults it to true.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.AlertData;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Declares type and data as required on every render, and hidden as the one optional argument.
 */
@Template(
    signature = "6DD82692FB3CC8784D678DF852A32A5C",
    requiredArguments = {
      @Argument(name = "type", type = "AlertItemType"),
      @Argument(name = "data", type = "Set<AlertData>")},
    optionalArguments = @Argument(name = "hidden", type = "boolean"))
public class AllAlertsConfigsTable
  extends AbstractTemplateProxy
{

  protected boolean hidden;

  public AllAlertsConfigsTable(final TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AllAlertsConfigsTable(final String p_path)
  {
    super(p_path);
  }

  public AllAlertsConfigsTable()
  {
    super("/com/wellerix/server/web/cmf/include/AllAlertsConfigsTable");
  }

  // Holds one render's arguments. For hidden it also records whether a caller set it, so the
  // implementation can tell an explicit false from an unset value.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {

    public void setType(final AlertData.AlertItemType p_type)
    {
      m_type = p_type;
    }

    public AlertData.AlertItemType getType()
    {
      return m_type;
    }

    private AlertData.AlertItemType m_type;

    public void setData(final Set<AlertData> p_data)
    {
      m_data = p_data;
    }

    public Set<AlertData> getData()
    {
      return m_data;
    }

    private Set<AlertData> m_data;

    /**
     * Setting any value, false included, marks hidden as explicitly given, which stops the
     * implementation's default of true from replacing it.
     */
    public void setHidden(final boolean p_hidden)
    {
      m_hidden = p_hidden;
      m_hidden__IsNotDefault = true;
    }

    public boolean getHidden()
    {
      return m_hidden;
    }

    private boolean m_hidden;

    /**
     * Reports whether setHidden was called since the last reset.
     */
    public boolean getHidden__IsNotDefault()
    {
      return m_hidden__IsNotDefault;
    }

    private boolean m_hidden__IsNotDefault;
  }


  public interface Intf
    extends AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;

  }

  // The base proxy calls this to create its ImplData, so getImplData can cast the result to this
  // type.
  @SuppressWarnings("unchecked")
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

  // Returns this so a caller can chain it, for example table.setHidden(false).render(writer, type,
  // data), and get a visible table.
  public final AllAlertsConfigsTable setHidden(final boolean p_hidden)
  {
    getImplData().setHidden(p_hidden);
    return this;
  }

  // Builds a manager-chosen implementation class through its (TemplateManager, ImplData)
  // constructor. Checked reflection failures are wrapped in RuntimeException, and runtime ones are
  // rethrown as they are.
  @Override
  public AbstractTemplateImpl constructImpl(final Class<? extends AbstractTemplateImpl> p_class)
  {
    try {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new AllAlertsConfigsTableImpl(getTemplateManager(), getImplData());
  }

  // Defers rendering until renderTo is called, and goes through render, so the writer is flushed.
  public Renderer makeRenderer(final AlertData.AlertItemType type, final Set<AlertData> data)
  {
    return new AbstractRenderer()
      {

        @Override
        public void renderTo(final Writer jamonWriter)
          throws IOException
        {
          AllAlertsConfigsTable.this.render(jamonWriter, type, data);
        }
      };
  }

  public void render(final Writer jamonWriter, final AlertData.AlertItemType type, final Set<AlertData> data)
    throws IOException
  {
    renderNoFlush(jamonWriter, type, data);
    jamonWriter.flush();
  }

  // Arguments are stored before the manager constructs the implementation, because its constructor
  // reads them. reset afterwards keeps them, and any hidden setting, from leaking into the next
  // render.
  public void renderNoFlush(final Writer jamonWriter, final AlertData.AlertItemType type, final Set<AlertData> data)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setType(type);
    implData.setData(data);
    AllAlertsConfigsTable.Intf instance = (AllAlertsConfigsTable.Intf)(getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
