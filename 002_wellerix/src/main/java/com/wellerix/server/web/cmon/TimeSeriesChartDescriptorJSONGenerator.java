package com.wellerix.server.web.cmon;

import com.wellerix.cmon.Context;
import com.wellerix.cmon.chart.ChartDescriptor;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;

/**
 * A class responsible for generating the JSON output of the
 * selected contexts and metrics to be displayed in a time series
 * chart.
 */
public class TimeSeriesChartDescriptorJSONGenerator
    extends ChartDescriptorJSONGenerator {

  /**
   * Field names.
   */
  static final class Fields {

    /* The chart context. */
    static final String CONTEXT = "context";

    /* String ID of the context. */
    static final String ID = "id";

    /* String value of the type of the context. */
    static final String TYPE = "type";
  }

  /**
   * Overridden generateChartDescriptorJSON method that
   * generates additional information needed for time series charts.
   */
  @Override
  protected void generateChartDescriptorJSON(JsonGenerator generator,
                                             ChartDescriptor descriptor
                                            )
      throws IOException {
    // The context, when present, is written first, inside the same object as the metric and chart
    // fields.
    generator.writeStartObject();
    // Other descriptor types get the base metric and chart fields only, with no context field.
    if (descriptor instanceof TimeSeriesChartDescriptor) {
      generateContextJSON(generator,
                          ((TimeSeriesChartDescriptor) descriptor).getContext());
    }
    generateMetricJSON(generator, descriptor);
    generateChartJSON(generator, descriptor);
    generator.writeEndObject();
  }

  /**
   * Adds the context to the JSON data.
   *
   * @param generator JsonGenerator object to own and drive the generation
   * @param context the context to add to the JSON
   *
   * @throws IOException if we have problems generating the JSON
   */
  private void generateContextJSON(JsonGenerator generator,
                                   Context context)
      throws IOException {
    // Written as a nested object, e.g. "context": {"id": ..., "type": ...}, using the type's
    // string form.
    generator.writeFieldName(Fields.CONTEXT);
    generator.writeStartObject();
    generator.writeStringField(Fields.ID, context.getId());
    generator.writeStringField(Fields.TYPE, context.getType().toString());
    generator.writeEndObject();
  }
}
