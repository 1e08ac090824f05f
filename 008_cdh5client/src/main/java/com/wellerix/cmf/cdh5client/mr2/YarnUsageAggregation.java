package com.wellerix.cmf.cdh5client.mr2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Aggregates container level YARN resource usage into per application, per hour totals.
 *
 * Each input line is a comma separated list of fields. The first field is the timestamp
 * and container ID in the format &lt;msec&gt; &lt;container_id&gt;. The remaining fields are
 * Name=Value metric pairs.
 *
 * The output key is "&lt;application_id&gt;,&lt;hour&gt;" and the value is
 * "usedMem,usedMemMax,usedCpu,usedVcore,allocatedMem,allocatedVcore".
 */
public class YarnUsageAggregation {


  /**
   * write and readFields must keep the same field order, or values shift between fields when read
   * back.
   */
  public static class YarnContainerUsage implements Writable {
    DoubleWritable usedMem;
    DoubleWritable usedMemMax;
    DoubleWritable usedCpu;
    DoubleWritable usedVcore;
    DoubleWritable allocatedMem;
    DoubleWritable allocatedVcore;

    public YarnContainerUsage() {
      usedMem = new DoubleWritable();
      usedMemMax = new DoubleWritable();
      usedCpu = new DoubleWritable();
      usedVcore = new DoubleWritable();
      allocatedMem = new DoubleWritable();
      allocatedVcore = new DoubleWritable();
    }

    public YarnContainerUsage(DoubleWritable usedMem, DoubleWritable usedMemMax, DoubleWritable usedCpu,
                DoubleWritable usedVcore, DoubleWritable allocatedMem, DoubleWritable allocatedVcore) {
      this.usedMem = usedMem;
      this.usedMemMax = usedMemMax;
      this.usedCpu = usedCpu;
      this.usedVcore = usedVcore;
      this.allocatedMem = allocatedMem;
      this.allocatedVcore = allocatedVcore;
    }

    @Override
    public void write(DataOutput out) throws IOException {
      usedMem.write(out);
      usedMemMax.write(out);
      usedCpu.write(out);
      usedVcore.write(out);
      allocatedMem.write(out);
      allocatedVcore.write(out);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      usedMem.readFields(in);
      usedMemMax.readFields(in);
      usedCpu.readFields(in);
      usedVcore.readFields(in);
      allocatedMem.readFields(in);
      allocatedVcore.readFields(in);
    }
  }

  /**
   * Emits the application id and hour, together with the usage of one container over
   * its sample period.
   */
  public static class YarnApplicationUsageMapper extends Mapper<Object, Text, Text, YarnContainerUsage> {

      Text appIdHour = new Text();
      /**
       * The key and value objects are reused across map calls; this works because context.write
       * serializes them immediately.
       */
      YarnContainerUsage usage = new YarnContainerUsage();
      private static final long MSEC_IN_HOUR = TimeUnit.HOURS.toMillis(1L);

      @Override
      public void map(Object key, Text value, Context context
                      ) throws IOException, InterruptedException {

        String s = value.toString();
        String[] split = s.split(",");

        // Skip lines that don't have the expected number of fields.
        if (split.length != 33) {
          return;
        }

        // secondsPerSample must be set in the job configuration; if absent, parseDouble fails on
        // null.
        Double secondsPerSample = Double.parseDouble(context.getConfiguration().get("secondsPerSample"));

        //
        // Parse the header field: timestamp container_id
        // Sample:
        //      1357555785594 container_1357555546264_0016_01_000004
        //
        String []metadata = split[0].split(" ");

        // For the start time, round to the timestamp that is the start of the next hour.
        long tsMsec = Long.parseLong(metadata[0]);
        // Rounds up to the next hour boundary, for example 1357555785594 ms becomes 1357556400000
        // ms; a time exactly on a boundary still moves up a full hour.
        long tsHour = ((tsMsec / MSEC_IN_HOUR) + 1) * MSEC_IN_HOUR;
        String containerId = metadata[1];

        //
        // Parse the container name. (e.g.: container_1357555546264_0016_01_000004).
        // The key is built as:
        //    'application_' + 'cluster_timestamp' + '_' + 'app_number' + ',' + 'hour'
        //
        // Container IDs with 5, 6 and 7 components are accepted.
        //
        String[] split2 = containerId.split("_");
        // Indexing from the end picks the cluster timestamp and app number for each length: in
        // container_1357555546264_0016_01_000004 they are 1357555546264 and 0016.
        Preconditions.checkState(split2.length == 5 || split2.length == 6 || split2.length == 7);

        appIdHour.set(
            "application_" + split2[split2.length - 4] + "_" + split2[split2.length - 3] + "," + Long.toString(tsHour));

        final Map<String, String> metrics = Maps.newHashMap();
        for (int i = 1; i < split.length; i++) {
          final String[] kv = split[i].trim().split("=");
          // Each pair must contain "="; a field without one makes kv[1] throw.
          metrics.put(kv[0], kv[1]);
        }

        // All these numbers are averages which have been rolled up over time, however we have a count
        // of how many numbers went into them. Multiply across to get the sum total across each element.
        double memorySampleSecs = Double.parseDouble(metrics.get("PMemUsageMBsINumUsage")) * secondsPerSample;
        double milliVcoreSampleSecs = Double.parseDouble(metrics.get("MilliVcoreUsageINumUsage")) * secondsPerSample;
        double cpuPercentSampleSecs = Double.parseDouble(metrics.get("PCpuUsagePercentINumUsage")) * secondsPerSample;

        usage.usedMem.set(Double.parseDouble(metrics.get("PMemUsageMBsAvgMBs")) * memorySampleSecs);
        // The max is stored as is, not multiplied, since the reducer takes the maximum of it
        // rather than a sum.
        usage.usedMemMax.set(Double.parseDouble(metrics.get("PMemUsageMBsMaxMBs")));
        usage.usedCpu.set(Double.parseDouble(metrics.get("PCpuUsagePercentAvgPercents")) * cpuPercentSampleSecs);
        // Divided by 1000 to turn milli-vcore seconds into vcore seconds.
        usage.usedVcore.set(Double.parseDouble(metrics.get("MilliVcoreUsageAvgMilliVcores")) * milliVcoreSampleSecs / 1000.0);

        usage.allocatedMem.set(Double.parseDouble(metrics.get("pMemLimitMBs")) * memorySampleSecs);
        // vCoreLimit is multiplied by the milli-vcore sample seconds, which come from the usage
        // sample count.
        usage.allocatedVcore.set(Double.parseDouble(metrics.get("vCoreLimit")) * milliVcoreSampleSecs);

        context.write(appIdHour, usage);
      }
  }

  /**
   * Emits the application ID, hour, and container usage metrics associated with that
   * application.
   */
  public static class YarnApplicationUsageReducer extends Reducer<Text, YarnContainerUsage, Text, Text> {

      Text metricsStr = new Text();

      @Override
      public void reduce(Text key, Iterable<YarnContainerUsage> values,
                         Context context) throws IOException, InterruptedException {
        // Starting the max at 0.0 means an hour whose samples are all negative reports 0.
        double usedMem = 0.0;
        double usedMemMax = 0.0;
        double usedCpu = 0.0;
        double usedVcore = 0.0;
        double allocatedMem = 0.0;
        double allocatedVcore = 0.0;

        for (YarnContainerUsage u : values) {
          usedMem += u.usedMem.get();
          usedMemMax = Math.max(usedMemMax, u.usedMemMax.get());
          usedCpu += u.usedCpu.get();
          usedVcore += u.usedVcore.get();
          allocatedMem += u.allocatedMem.get();
          allocatedVcore += u.allocatedVcore.get();
        }

        // Sums across all containers, except usedMemMax which is the maximum.
        metricsStr.set(
            String.format("%f,%f,%f,%f,%f,%f",
            usedMem,
            usedMemMax,
            usedCpu,
            usedVcore,
            allocatedMem,
            allocatedVcore));

        context.write(key, metricsStr);
      }
  }
}
