package com.wellerix.ipe.model.impala;

/**
 * Shows the counters and times of an Impala runtime profile in a readable form.
 */
public interface ImpalaHumanizer {

  /** The value of the counter, in a readable form for its unit. */
  String humanizeCounter(ImpalaRuntimeProfileCounter counter);

  /** The name, followed by the nanosecond time in a readable form if there is one. */
  String humanizeNameWithTime(Long time, String name);
}
