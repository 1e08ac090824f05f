package com.wellerix.server.cmf.descriptor;

/**
 * JMX metrics specific to SCM descriptor generation.
 */
public interface DescriptorMXBean {

  /**
   * JMX object name under which this bean is registered; changing it changes what monitoring
   * clients query.
   */
  public static final String NAME = "com.wellerix.server.web.cmf:type=DescriptorMXBean";

  /**
   * @return total requests for the SCM descriptor.
   */
  public long getScmDescriptorRequestCount();

  /**
   * @return total requests for the config descriptor.
   */
  public long getConfigDescriptorRequestCount();

  /**
   * @return current descriptor generation number.
   */
  public long getCurrentDescriptorGenerationNumber();

  /**
   * @return total descriptors generated.
   */
  public long getTotalDescriptorsGenerated();

  /**
   * @return descriptor generation bumps caused by transactions.
   */
  public long getDescriptorGenerationBumpsByTransactions();

  /**
   * @return descriptor generation bumps caused by explicit increment calls.
   */
  public long getDescriptorGenerationBumpsByExplicitCalls();
}
