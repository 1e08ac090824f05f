package com.wellerix.server.web.cmon.include;

import com.wellerix.cmon.Paginator;
import com.wellerix.cmon.display.Column;

import java.util.List;
import java.util.Map;

/**
 * The renderActionMenu method declared here takes its own job argument, which is separate from the
 * table's required arguments listed after it.
 */
@org.jamon.annotations.Template(methods={
  @org.jamon.annotations.Method(name="renderActionMenu", requiredArguments={
  @org.jamon.annotations.Argument(name="job", type="JobSummaryModel")})},
  requiredArguments={
  @org.jamon.annotations.Argument(name="service", type="DbService"),
  @org.jamon.annotations.Argument(name="model", type="ContextTableModel"),
  @org.jamon.annotations.Argument(name="allColumnsByCategory", type="Map<String,List<Column>>"),
  @org.jamon.annotations.Argument(name="visibleColumnNames", type="List<String>"),
  @org.jamon.annotations.Argument(name="sortColumn", type="String"),
  @org.jamon.annotations.Argument(name="sortDirection", type="String"),
  @org.jamon.annotations.Argument(name="pageDescriptor", type="PageDescriptor"),
  @org.jamon.annotations.Argument(name="contextEnum", type="MetricContextEnum"),
  @org.jamon.annotations.Argument(name="tableId", type="String"),
  @org.jamon.annotations.Argument(name="gatekeeper", type="JobDetailGatekeeper")},
  signature = "392EC964ED446B93E707730F3636F222")
public class ContextTreeTable
  extends org.jamon.AbstractTemplateProxy
{
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setService(com.wellerix.cmf.model.DbService p_service) { m_service = p_service; }
    private com.wellerix.cmf.model.DbService m_service;
    public com.wellerix.cmf.model.DbService getService() { return m_service; }

    public void setModel(com.wellerix.server.web.cmon.ContextTableModel p_model) { m_model = p_model; }
    private com.wellerix.server.web.cmon.ContextTableModel m_model;
    public com.wellerix.server.web.cmon.ContextTableModel getModel() { return m_model; }

    /**
     * The map of columns by category is held as given, not copied, so changes the caller makes
     * before rendering show up in the output.
     */
    public void setAllColumnsByCategory(Map<String,List<Column>> p_allColumnsByCategory) { m_allColumnsByCategory = p_allColumnsByCategory; }
    private Map<String,List<Column>> m_allColumnsByCategory;
    public Map<String,List<Column>> getAllColumnsByCategory() { return m_allColumnsByCategory; }

    /**
     * Visible column names are held as the same list, so the caller should not change it while a
     * render is running.
     */
    public void setVisibleColumnNames(List<String> p_visibleColumnNames) { m_visibleColumnNames = p_visibleColumnNames; }
    private List<String> m_visibleColumnNames;
    public List<String> getVisibleColumnNames() { return m_visibleColumnNames; }

    public void setSortColumn(String p_sortColumn) { m_sortColumn = p_sortColumn; }
    private String m_sortColumn;
    public String getSortColumn() { return m_sortColumn; }

    public void setSortDirection(String p_sortDirection) { m_sortDirection = p_sortDirection; }
    private String m_sortDirection;
    public String getSortDirection() { return m_sortDirection; }

    public void setPageDescriptor(Paginator.PageDescriptor p_pageDescriptor) { m_pageDescriptor = p_pageDescriptor; }
    private Paginator.PageDescriptor m_pageDescriptor;
    public Paginator.PageDescriptor getPageDescriptor() { return m_pageDescriptor; }

    public void setContextEnum(com.wellerix.cmon.CMONSchema.MetricContextEnum p_contextEnum) { m_contextEnum = p_contextEnum; }
    private com.wellerix.cmon.CMONSchema.MetricContextEnum m_contextEnum;
    public com.wellerix.cmon.CMONSchema.MetricContextEnum getContextEnum() { return m_contextEnum; }

    public void setTableId(String p_tableId) { m_tableId = p_tableId; }
    private String m_tableId;
    public String getTableId() { return m_tableId; }

    public void setGatekeeper(com.wellerix.server.web.cmon.JobDetailGatekeeper p_gatekeeper) { m_gatekeeper = p_gatekeeper; }
    private com.wellerix.server.web.cmon.JobDetailGatekeeper m_gatekeeper;
    public com.wellerix.server.web.cmon.JobDetailGatekeeper getGatekeeper() { return m_gatekeeper; }
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ContextTreeTable.ImplData();
  }

  @Override
  public ContextTreeTable.ImplData getImplData()
  {
    return (ContextTreeTable.ImplData) super.getImplData();
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflective construction requires an implementation constructor taking exactly the manager
      // and this ImplData type; other checked failures are wrapped as unchecked.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ContextTreeTable.ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ContextTreeTableImpl(getTemplateManager(), getImplData());
  }

  public ContextTreeTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ContextTreeTable(String p_path)
  {
    super(p_path);
  }

  public ContextTreeTable()
  {
    super("/com/wellerix/server/web/cmon/include/ContextTreeTable");
  }

  // The renderer keeps every argument and renders through this proxy later, so it shares this
  // proxy's ImplData with direct render calls.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbService service, final com.wellerix.server.web.cmon.ContextTableModel model, final Map<String,List<Column>> allColumnsByCategory, final List<String> visibleColumnNames, final String sortColumn, final String sortDirection, final Paginator.PageDescriptor pageDescriptor, final com.wellerix.cmon.CMONSchema.MetricContextEnum contextEnum, final String tableId, final com.wellerix.server.web.cmon.JobDetailGatekeeper gatekeeper)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, service, model, allColumnsByCategory, visibleColumnNames, sortColumn, sortDirection, pageDescriptor, contextEnum, tableId, gatekeeper);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbService service, final com.wellerix.server.web.cmon.ContextTableModel model, final Map<String,List<Column>> allColumnsByCategory, final List<String> visibleColumnNames, final String sortColumn, final String sortDirection, final Paginator.PageDescriptor pageDescriptor, final com.wellerix.cmon.CMONSchema.MetricContextEnum contextEnum, final String tableId, final com.wellerix.server.web.cmon.JobDetailGatekeeper gatekeeper)
    throws java.io.IOException
  {
    // Flushes only after the full table has been written; renderNoFlush suits callers that embed
    // the table in a larger output.
    renderNoFlush(jamonWriter, service, model, allColumnsByCategory, visibleColumnNames, sortColumn, sortDirection, pageDescriptor, contextEnum, tableId, gatekeeper);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbService service, final com.wellerix.server.web.cmon.ContextTableModel model, final Map<String,List<Column>> allColumnsByCategory, final List<String> visibleColumnNames, final String sortColumn, final String sortDirection, final Paginator.PageDescriptor pageDescriptor, final com.wellerix.cmon.CMONSchema.MetricContextEnum contextEnum, final String tableId, final com.wellerix.server.web.cmon.JobDetailGatekeeper gatekeeper)
    throws java.io.IOException
  {
    // Every required argument is written before the implementation is constructed, because the
    // implementation reads them once when it is built.
    ContextTreeTable.ImplData implData = getImplData();
    implData.setService(service);
    implData.setModel(model);
    implData.setAllColumnsByCategory(allColumnsByCategory);
    implData.setVisibleColumnNames(visibleColumnNames);
    implData.setSortColumn(sortColumn);
    implData.setSortDirection(sortDirection);
    implData.setPageDescriptor(pageDescriptor);
    implData.setContextEnum(contextEnum);
    implData.setTableId(tableId);
    implData.setGatekeeper(gatekeeper);
    // Creates a new implementation per call from the current ImplData; the caller must finish all
    // setters first.
    ContextTreeTable.Intf instance = ((ContextTreeTable.Intf) getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy so the next render starts from a fresh ImplData rather than this call's
    // model and columns.
    reset();
  }

}
