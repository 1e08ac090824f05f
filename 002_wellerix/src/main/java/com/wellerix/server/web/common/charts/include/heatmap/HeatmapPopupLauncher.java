/*
 * Renders a hidden launcher link that carries what a client script needs to open the heatmap
 * popup: the entity's popup URL, the timestamp, the mode and an optional key. Like the other Jamon
 * proxies here, renderNoFlush puts the four arguments into ImplData, has the TemplateManager build
 * an implementation from it (HeatmapPopupLauncherImpl by default), writes it and resets.
 * makeRenderer defers that call, and render adds a flush.
 */
package com.wellerix.server.web.common.charts.include.heatmap;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;
import org.joda.time.Instant;

/**
 * All four arguments are required, but key may still be passed as null, in which case the
 * implementation leaves out its attribute.
 */
@Template(
    signature = "023A53D15F9E6323FA10E53558A88927",
    requiredArguments = {
      @Argument(name = "entity", type = "HeatmapEntity"),
      @Argument(name = "instant", type = "Instant"),
      @Argument(name = "currentMode", type = "boolean"),
      @Argument(name = "key", type = "String")
    }
)
public class HeatmapPopupLauncher extends AbstractTemplateProxy {

  public HeatmapPopupLauncher(TemplateManager p_manager) {
    super(p_manager);
  }

  // Lets a subclass point the proxy at another template path.
  protected HeatmapPopupLauncher(String p_path) {
    super(p_path);
  }

  public HeatmapPopupLauncher() {
    super("/com/wellerix/server/web/common/charts/include/heatmap/HeatmapPopupLauncher");
  }

  // Holds one render's arguments until the implementation copies them into its own fields.
  public static class ImplData extends AbstractTemplateProxy.ImplData {
    private HeatmapEntity m_entity;
    private Instant m_instant;
    private boolean m_currentMode;
    private String m_key;

    public void setEntity(HeatmapEntity entity) {
      m_entity = entity;
    }

    public HeatmapEntity getEntity() {
      return m_entity;
    }

    public void setInstant(Instant instant) {
      m_instant = instant;
    }

    public Instant getInstant() {
      return m_instant;
    }

    public void setCurrentMode(boolean currentMode) {
      m_currentMode = currentMode;
    }

    public boolean getCurrentMode() {
      return m_currentMode;
    }

    public void setKey(String key) {
      m_key = key;
    }

    public String getKey() {
      return m_key;
    }
  }

  public interface Intf extends AbstractTemplateProxy.Intf {
    void renderNoFlush(Writer p0) throws IOException;
  }

  // Gives the base proxy the typed holder that getImplData casts to.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new HeatmapPopupLauncher.ImplData();
  }

  @Override
  public HeatmapPopupLauncher.ImplData getImplData() {
    return (HeatmapPopupLauncher.ImplData) super.getImplData();
  }

  // Construction by reflection needs a public (TemplateManager, HeatmapPopupLauncher.ImplData)
  // constructor; checked exceptions are wrapped in RuntimeException, and runtime ones are rethrown
  // unchanged.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return (AbstractTemplateImpl) p_class.getConstructor(TemplateManager.class,
          HeatmapPopupLauncher.ImplData.class).newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected AbstractTemplateImpl constructImpl() {
    return new HeatmapPopupLauncherImpl(getTemplateManager(), getImplData());
  }

  // Nothing is written until renderTo is called.
  public Renderer makeRenderer(HeatmapEntity entity, Instant instant, boolean currentMode, String key) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException {
        HeatmapPopupLauncher.this.render(jamonWriter, entity, instant, currentMode, key);
      }
    };
  }

  public void render(Writer jamonWriter, HeatmapEntity entity, Instant instant, boolean currentMode, String key)
      throws IOException {
    renderNoFlush(jamonWriter, entity, instant, currentMode, key);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, HeatmapEntity entity, Instant instant, boolean currentMode,
      String key) throws IOException {
    HeatmapPopupLauncher.ImplData implData = getImplData();
    implData.setEntity(entity);
    implData.setInstant(instant);
    implData.setCurrentMode(currentMode);
    implData.setKey(key);
    // Must follow the setters, because the implementation reads ImplData in its constructor.
    HeatmapPopupLauncher.Intf instance = (HeatmapPopupLauncher.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Drops this render's arguments so the next render through the proxy starts clean.
    reset();
  }

}
