package com.wellerix.cmf.service.config;

import com.wellerix.cmf.version.Release;

import java.util.Map;

/**
 * MapReduce specific heap-vs-memory validation. The container size
 * (totalMemory, expressed in MiB) is used as the total memory. A factor
 * (heapToContainerSizeRatio) governs the ratio between the heap size
 * (expressed in bytes) and the container size.
 *
 * The total memory is determined in the following manner:
 * 1. if the container size is 0, it is computed as
 *    heap size / heapToContainerSizeRatio, or 1 GiB if the heap size is 0 too
 *
 * 2. otherwise the container size is used
 *
 * Versions that don't support heapToContainerSizeRatio always use 1 GiB.
 */
public class MapRedHeapSizeValidation extends HeapSizeValidation {
  private final DoubleParamSpec heapToContainerSizeRatio;

  public MapRedHeapSizeValidation(NumericParamSpec totalMemory,
      NumericParamSpec heapSize,
      DoubleParamSpec heapToContainerSizeRatio) {
    super(totalMemory, heapSize);
    this.heapToContainerSizeRatio = heapToContainerSizeRatio;
  }

  @Override
    protected long getTotalMemoryBytes(Map<String, String> cfgs, Release ver) throws ParamParseException {
    // Container size is in MiB, so it is converted to bytes: 2048 MiB becomes 2147483648 bytes.
    long pmemBytes = totalMemory.extractFromStringMap(cfgs, ver) * 1024 * 1024;
    if (heapToContainerSizeRatio.supportsVersion(ver)) {
      long heapBytes = heapSize.extractFromStringMap(cfgs, ver);
      double ratio = heapToContainerSizeRatio.extractFromStringMap(cfgs, ver);

      // if container size was set to automatic then let's
      // guess it based on heap size
      if (pmemBytes == 0) {
        if (heapBytes == 0) {
          pmemBytes = 1073741824L;
        } else {
          // An automatic (zero) container size is derived from the heap; e.g. a 1073741824-byte
          // heap with ratio 0.8 gives 1342177280 bytes.
          pmemBytes = (long)(heapBytes / ratio);
        }
      }
    } else {
      // Versions without the ratio spec always use 1 GiB, ignoring any configured container size.
      pmemBytes = 1073741824L;
    }
    return pmemBytes;
  }
}
