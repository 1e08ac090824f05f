/*
 * Proxy for the activities page template, rendered by ActivitiesImpl on top of ActivitiesBase.
 * Callers supply a service, a query model, a chart model and a table id. renderNoFlush stores all
 * four in ImplData, gets the implementation from the template manager and has it write, and render
 * adds a flush. makeParentRenderer captures every argument except the service, which the enclosing
 * template supplies when it renders this one as its child.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;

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
 * The four required arguments are the render parameters. The optional arguments and the title and
 * bodyclass methods are declared here, but no method in this class sets them.
 */
@Template(signature = "2151FC24B5BACDDF529BA229FEF44481", inheritanceDepth = 3, requiredArguments = {
    @Argument(name = "service", type = "DbService"),
    @Argument(name = "queryModel", type = "ContextQueryModel"),
    @Argument(name = "chartModel", type = "ContextChartModel"),
    @Argument(name = "tableId", type = "String")}, optionalArguments = {
    @Argument(name = "timeControlModel", type = "TimeControlModel"),
    @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "selectedAppTab", type = "String"),
    @Argument(name = "breadcrumbs", type = "List<Link>"),
}, methods = {
    @Method(name = "title"),
    @Method(name = "bodyclass"),
})
public class Activities extends ActivitiesBase {
  public Activities(TemplateManager p_manager) {
    super(p_manager);
  }

  protected Activities(String p_path) {
    super(p_path);
  }

  public Activities() {
    super("/com/wellerix/server/web/cmon/Activities");
  }

  // Extends the base ImplData with three of the required arguments; the service is stored through
  // setService, which this class inherits.
  public static class ImplData extends ActivitiesBase.ImplData {
    private ContextQueryModel m_queryModel;

    public void setQueryModel(ContextQueryModel p_queryModel) {
      m_queryModel = p_queryModel;
    }

    public ContextQueryModel getQueryModel() {
      return m_queryModel;
    }

    private ContextChartModel m_chartModel;

    public void setChartModel(ContextChartModel p_chartModel) {
      m_chartModel = p_chartModel;
    }

    public ContextChartModel getChartModel() {
      return m_chartModel;
    }

    private String m_tableId;

    public void setTableId(String p_tableId) {
      m_tableId = p_tableId;
    }

    public String getTableId() {
      return m_tableId;
    }

  }

  public static interface Intf
      extends
      ActivitiesBase.Intf {
    public void renderNoFlush(final Writer jamonWriter)
        throws IOException;

  }

  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  @Override
  public AbstractTemplateImpl constructImpl(
      Class<? extends AbstractTemplateImpl> p_class) {
    try {
      // A named implementation class must expose a public constructor taking (TemplateManager,
      // ImplData); unchecked exceptions propagate unchanged and checked ones are wrapped in
      // RuntimeException.
      return p_class.getConstructor(
          new Class[]{TemplateManager.class, ImplData.class}).newInstance(
          new Object[]{getTemplateManager(), getImplData()});
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected AbstractTemplateImpl constructImpl() {
    return new ActivitiesImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer(final DbService service, final ContextQueryModel queryModel, final ContextChartModel chartModel, final String tableId) {
    // The returned renderer holds the four arguments and renders nothing until renderTo is called;
    // renderTo then goes through render and so flushes.
    return new AbstractRenderer() {
      public void renderTo(final Writer jamonWriter)
          throws IOException {
        render(jamonWriter, service, queryModel, chartModel, tableId);
      }
    };
  }

  public void render(final Writer jamonWriter, final DbService service, final ContextQueryModel queryModel, final ContextChartModel chartModel, final String tableId)
      throws IOException {
    renderNoFlush(jamonWriter, service, queryModel, chartModel, tableId);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter, final DbService service, final ContextQueryModel queryModel, final ContextChartModel chartModel, final String tableId)
      throws IOException {
    // All four setters run before construction because the implementation is built from this same
    // ImplData object.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setQueryModel(queryModel);
    implData.setChartModel(chartModel);
    implData.setTableId(tableId);
    Intf instance =
        (Intf) getTemplateManager().constructImpl(
            this);
    instance.renderNoFlush(jamonWriter);
    // Reached only if rendering returns normally; an IOException from the writer propagates past
    // it.
    reset();
  }

  public ParentRenderer makeParentRenderer(final ContextQueryModel queryModel, final ContextChartModel chartModel, final String tableId) {
    return new ParentRenderer() {
      protected void renderChild(final Writer jamonWriter,
                                 final DbService service)
          throws IOException {
        // Calls renderNoFlush rather than render, so no flush happens when the parent renders this
        // child.
        Activities.this.renderNoFlush(jamonWriter, service, queryModel, chartModel, tableId);
      }
    };
  }

}
