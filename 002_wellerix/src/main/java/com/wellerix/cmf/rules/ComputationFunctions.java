package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of simple domain specific computation functions for arriving at
 * particular ideal/recommended/required values for role properties, based on
 * discrete inputs. They can be called from the drools rules.
 *
 */
public class ComputationFunctions {

  private static final Logger LOG = LoggerFactory.getLogger(ComputationFunctions.class);

  /**
   * Tolerance used to treat a ratio within 0.001 of 0 or 1 as exactly 0 or 1, so those ratios take
   * the fast path.
   */
  private static final double EPSILON = 1e-3;

  /**
   * Returns the number of YARN Map slots to allocate (map vcores) on a node based on the number
   * of cores.
   *
   * @param numCores the number of cores
   * @return the number of Map slots
   */
  public static long calculateMapSlots(long numCores) {
    // Never returns less than one slot, so a host reporting zero or negative cores still gets a
    // map slot.
    return Math.max(numCores, 1l);
  }

  /**
   * Returns the ideal number of YARN Reduce slots (reduce vcores) on a node based on the number
   * of cores.
   *
   * @param numCores the number of cores
   * @return the number of reduce slots
   */
  public static long calculateReduceSlots(long numCores) {
    // Half the cores, rounded down and at least one, e.g. 7 cores gives 3 and 1 core gives 1.
    return Math.max(numCores / 2l, 1l);
  }

  /**
   * Return an estimate of the CGroup CPU shares to assign to a component
   * based on the percentage of cores dedicated to that component.
   *
   * @param percentage an integer percentage in [0, 100] of cores assigned
   * @return cpu in cgroup shares, based on percentage, but never less than a share of 20
   */
  public static long calculateCpuShares(int percentage) {
    // 20 shares per percent, so 100% gives 2000 and 0% is raised to the floor of 20.
    return Math.max(20, percentage * 20);
  }

  /**
   * Estimate a proportion of the possible IO weight of 1000 that
   * should be alloted to a particular service based on an estimate
   * of the percentage of disk spindles it is assigned.
   *
   * @param percentage an integer percentage in [0,100] of assigned spindles
   * @return IO weight, in cgroup units, never less than 100
   */
  public static long calculateIoWeight(int percentage) {
    // 10 weight units per percent, so 100% gives 1000 and anything under 10% is raised to 100.
    return Math.max(100, percentage * 10);
  }

  /**
   * Scale an input value, by the given percentage.  Used in calculating some component
   * properties as a percentage of overall system wide capacity, that has been divided up
   * among multiple components.
   *
   * @param value some input value, likely something like physical memory
   * @param percentage a percentage that is expected to be less than 100
   * @return value, scaled by percentage percent, never less than 1.
   */
  public static long scaleByPercentage(long value, int percentage) {
    // The product is truncated toward zero and then raised to at least 1, e.g. value 1000 at 33%
    // gives 330, and value 2 at 10% gives 1.
    return Math.max(1, (long) (value * (percentage / 100.0)));
  }

  /**
   * Get a multiple of an interval,
   * by choosing some proportion in [0,1]  between
   * a minimum and ideal values, then floor rounding down to the
   * nearest multiple of roundToNearest.
   *
   * @param minimum an integer minimum value
   * @param ideal an ideal value greater the minimum
   * @param ratio a proportion of the interval between the minimum and the ideal to take
   * @param roundToNearest the value the result should be a multiple of
   * @return an intermediate value between minimum and ideal, rounded down to a multiple of roundToNearest
   */
  public static long calculateProportion(
      long minimum, long ideal, double ratio, long roundToNearest) {
    // The fractional part of the interpolation is truncated before rounding, e.g. min 100, ideal
    // 200, ratio 0.55 gives 155.
    long proportion = minimum + (long) ((ideal - minimum) * ratio);
    // Rounds down to a multiple of roundToNearest, e.g. 155 rounded to 50 gives 150, which can
    // fall below minimum. A roundToNearest of zero throws ArithmeticException.
    return proportion - (proportion % roundToNearest);
  }

  /**
   * Records a role's assignment in base units, failing with IllegalStateException if it falls
   * outside the role's consumed min..ideal range.
   */
  private static void assignBytes(Map<RoleMemoryRequirement, Long> assignedBytesMap,
                                  RoleMemoryRequirement memoryRequirement,
                                  long value) {
    ParamUnits paramUnits = memoryRequirement.getConsumed().getUnit();
    long minVal = paramUnits.toBaseUnit(memoryRequirement.getConsumed().getMin());
    long idealVal = paramUnits.toBaseUnit(memoryRequirement.getConsumed().getIdeal());
    Preconditions.checkState(minVal <= value, "templateName=" +
        memoryRequirement.getNps().getTemplateName() + " min=" + minVal +
        " value=" + value);
    Preconditions.checkState(value <= idealVal, "templateName=" +
        memoryRequirement.getNps().getTemplateName() + " value=" +
        value + " ideal=" + idealVal);
    assignedBytesMap.put(memoryRequirement, value);
  }

  /**
   * Implements the memory calibration algorithm. This will set the memory related
   * properties for various roles in CM, given the configured
   * "memory ratio".  The memory ratio is between zero, in which the minimum
   * value is assigned to all tunable memory properties for contained
   * roles on a host, and 1, where the ideal value is assigned to every role.
   * For ratios in between, the usable RAM of the host is split among the roles,
   * never assigning more than a role's ideal.
   *
   * @param ratio a value between zero and one inclusive
   * @param roleMemoryRequirements memory requirements for roles
   * @param isYarnAutoConfig whether to compute usable RAM for YARN auto configuration
   * @return the resulting DbConfigs
   */
  public static List<DbConfig> configureMemory(double ratio,
      List<RoleMemoryRequirement> roleMemoryRequirements, boolean isYarnAutoConfig) {
    Map<RoleMemoryRequirement, Long> assignedBytesMap = Maps.newHashMap();
    if (!roleMemoryRequirements.isEmpty()) {
      // Every requirement is assumed to be on the same host as the first one, whose RAM bounds the
      // split.
      DbHost host = roleMemoryRequirements.get(0).getRole().getHost();

      // Some props are defined to give min as ideal (e.g. hiveparams)
      // Some props are defined such that min is greater than ideal (e.g. sentry params)
      // Adjust ideal for this 2nd category to be the same as min, to maintain
      // preference
      adjustIdeals(roleMemoryRequirements);

      // optimization for ratio 0 and 1. skip the RAM allocation algorithm
      if (shouldAssignAllMins(ratio)) {
        calculateMemoryWithRatio(roleMemoryRequirements, 0, assignedBytesMap);
      } else if (shouldAssignAllIdeals(ratio)) {
        calculateMemoryWithRatio(roleMemoryRequirements, 1, assignedBytesMap);
      } else {
        // Every role starts at its min, and this total is subtracted from usable RAM to get the
        // pool that is left to hand out.
        long initialMemoryAssigned =
            calculateMemoryWithRatio(roleMemoryRequirements, 0,
                assignedBytesMap);

        // Only roles whose min differs from their ideal can take more memory, so fixed-size roles
        // are left out of the split.
        LinkedList<RoleMemoryRequirement> inputList = getHeapMemoryRequests(
            roleMemoryRequirements);
        long usableRam;
        if(isYarnAutoConfig) {
          usableRam = convertHostRamToUsableRamForYarnAutoConfig(
              host.getTotalPhysMemBytes());
        } else {
          usableRam = convertHostRamToUsableRam(
              host.getTotalPhysMemBytes());
        }

        // sort list by ideal
        Collections.sort(inputList, new Comparator<RoleMemoryRequirement>() {
          @Override
          public int compare(RoleMemoryRequirement r1,
                             RoleMemoryRequirement r2) {
            ParamUnits paramUnits1 = r1.getConsumed().getUnit();
            ParamUnits paramUnits2 = r2.getConsumed().getUnit();
            return
                Long.valueOf(paramUnits1.toBaseUnit(r1.getConsumed().getIdeal()))
                    .compareTo(
                        paramUnits2.toBaseUnit(r2.getConsumed().getIdeal()));
          }
        });

        // the memory that is available for RAM allocation algorithm
        // based on the total pool of memory
        // and the min allocated memory that was already computed
        long availableMemory = usableRam - initialMemoryAssigned;
        // Water-filling: each pass tries to lift every remaining role to the smallest remaining
        // ideal. Sorting by ideal guarantees that the head holds that smallest ideal.
        while (!inputList.isEmpty()) {
          RoleMemoryRequirement roleMemoryRequirement = inputList.get(0);

          // if already assigned the ideal, this item needs no more memory
          long assignedBytes = assignedBytesMap.get(roleMemoryRequirement);
          ParamUnits paramUnits = roleMemoryRequirement.getConsumed().getUnit();
          if (assignedBytes >= paramUnits.toBaseUnit(
              roleMemoryRequirement.getConsumed().getIdeal())) {
            inputList.remove(0); // remove this item.
            continue;
          }

          /** Check whether there is enough RAM to raise every remaining role
           * to the smallest remaining ideal. If yes, assign it to them
           * and remove the role with that ideal from the list.
           **/
          long currIdealMem = paramUnits.toBaseUnit(
              roleMemoryRequirement.getConsumed().getIdeal());

          // first pass: calculate the memory needed to raise the remaining
          // roles to this ideal.
          long memRequired = 0;
          for (RoleMemoryRequirement memoryRequirement : inputList) {
            ParamUnits paramUnits2 = memoryRequirement.getConsumed().getUnit();

            // A role whose min is above this ideal is skipped, because lowering its assignment
            // would break its min. It waits for a later, larger ideal.
            if (currIdealMem <
                paramUnits2.toBaseUnit(memoryRequirement.getConsumed().getMin())) {
              continue; // this ideal would be below the role's min
            }
            memRequired +=
                (currIdealMem - assignedBytesMap.get(memoryRequirement));
          }

          // If the pool covers the raise, it is applied to all eligible roles and only the head is
          // dropped. The rest keep their place and try the next ideal.
          if (memRequired <= availableMemory) {
            for (RoleMemoryRequirement memoryRequirement : inputList) {
              ParamUnits paramUnits2 =
                  memoryRequirement.getConsumed().getUnit();

              if (currIdealMem < paramUnits2.toBaseUnit(memoryRequirement
                  .getConsumed().getMin())) {
                continue; // this ideal would be below the role's min
              }
              assignBytes(assignedBytesMap, memoryRequirement, currIdealMem);
            }
            availableMemory -= memRequired;
            inputList.remove(0); // remove this ideal

          } else {
            /**
             * not enough memory for this role to get its ideal. Let's
             * split the memory between the roles without assigning
             * more than their ideal
             **/
            long memoryToSplit = availableMemory;
            // Pools the remaining free memory with what these roles already hold, so it can be
            // re-split evenly among them.
            for (RoleMemoryRequirement memoryRequirement : inputList) {
              memoryToSplit += assignedBytesMap.get(memoryRequirement);
            }

            while (!inputList.isEmpty()) {
              // pick a memory to assign everyone
              long memoryToAssign = memoryToSplit / inputList.size();
              List<RoleMemoryRequirement> requestsWithAssignedMoreThanRequired
                  = Lists.newLinkedList();
              for (RoleMemoryRequirement memoryRequirement : inputList) {
                // A role already holding more than the even share keeps its current amount and
                // leaves the pool. The share is then recomputed for the others.
                if (memoryToAssign < assignedBytesMap.get(memoryRequirement)) {
                  // there are items that cannot get this amount of memory,
                  // exclude them and try again.
                  requestsWithAssignedMoreThanRequired.add(memoryRequirement);
                  memoryToSplit -= assignedBytesMap.get(memoryRequirement);
                }
              }
              if (requestsWithAssignedMoreThanRequired.size() > 0) {

                // these items already hold more than the even share.
                inputList.removeAll(requestsWithAssignedMoreThanRequired);
              } else {
                // no item already holds more than the memory we need to assign
                for (RoleMemoryRequirement memoryRequirement : inputList) {

                  //sanity check the value assigned to each role
                  assignBytes(assignedBytesMap, memoryRequirement, memoryToAssign);
                }
                // Ending the inner loop also empties the outer one, so the even split is always
                // the last step.
                inputList.clear();
              }
            }
          }
        }
      }
      // Returns configs for all requirements, including those handled only by the min pass.
      return createDbConfigs(assignedBytesMap, roleMemoryRequirements);
    } else {
      // Empty input produces no configs and never touches a host.
      return ImmutableList.of();
    }
  }

  /**
   * Modifies the caller's requirements in place: when min exceeds ideal, the ideal is replaced by
   * the min.
   */
  private static void adjustIdeals(
      List<RoleMemoryRequirement> roleMemoryRequirements) {
    for (RoleMemoryRequirement roleMemoryRequirement : roleMemoryRequirements) {
      if (roleMemoryRequirement.getConsumed().getMin() > roleMemoryRequirement.getConsumed().getIdeal()) {
        MemoryRange mr = roleMemoryRequirement.getConsumed();
        roleMemoryRequirement.setConsumed(new MemoryRange(mr.getMin(), mr.getMin(), mr.getUnit()));
      }
    }
  }

  private static LinkedList<RoleMemoryRequirement> getHeapMemoryRequests(List<RoleMemoryRequirement> roleMemoryRequirements) {
    LinkedList<RoleMemoryRequirement> inputList = Lists.newLinkedList();
    for (RoleMemoryRequirement roleMemoryRequirement : roleMemoryRequirements) {
      // Min and ideal are compared in their own units, before conversion to base units.
      if (roleMemoryRequirement.getConsumed().getMin() != roleMemoryRequirement.getConsumed().getIdeal()) {
        inputList.add(roleMemoryRequirement);
      }
    }
    return inputList;
  }

  private static List<DbConfig> createDbConfigs(Map<RoleMemoryRequirement, Long> assignedBytesMap,
                                                List<RoleMemoryRequirement> roleMemoryRequirements) {
    List<DbConfig> configs = Lists.newLinkedList();
    for (RoleMemoryRequirement roleMemoryRequirement : roleMemoryRequirements) {
      // Roles with no requested range only count toward memory and never yield a config.
      if (roleMemoryRequirement.getRequested() == null) {
        // In case there is no min/max, we continue and avoid creating DbConfig.
        continue;
      }
      ParamUnits paramUnitsPs =
          roleMemoryRequirement.getNps().getUnit();
      ParamUnits paramUnitsConsumed =
          roleMemoryRequirement.getConsumed().getUnit();
      ParamUnits paramUnitsRequested =
          roleMemoryRequirement.getRequested().getUnit();

      long assigned =
          assignedBytesMap.get(roleMemoryRequirement);
      long consumedMin = paramUnitsConsumed.toBaseUnit(roleMemoryRequirement.getConsumed().getMin());
      long consumedIdeal = paramUnitsConsumed.toBaseUnit(roleMemoryRequirement.getConsumed().getIdeal());
      long requestedMin = paramUnitsRequested.toBaseUnit(roleMemoryRequirement.getRequested().getMin());
      long requestedIdeal = paramUnitsRequested.toBaseUnit(roleMemoryRequirement.getRequested().getIdeal());

      long roundToNearest = roleMemoryRequirement.getRoundToNearest();

      long val;
      if (consumedIdeal == consumedMin) {
        // set the value to be requestedMin if consumedMin == consumedIdeal
        // as the else clause below can lead to a divide by zero
        requestedMin -= (requestedMin % roundToNearest);
        // Converts base units into the parameter's own unit by dividing by the base size of one
        // unit, which truncates.
        val = requestedMin / paramUnitsPs.toBaseUnit(1);
      } else {
        // 1. scale the assigned memory to
        // be within the interval of 0 and 1, based on the consumed min / ideal
        // 2. use the scaled input, and apply it to the min/ideal of the
        // requested memory range to get the value for the configuration
        double quotient = (assigned - consumedMin) /
            (double) (consumedIdeal - consumedMin);
        long proportion = (long) (quotient *
            (requestedIdeal - requestedMin) + requestedMin);
        // Rounds down to a multiple of roundToNearest before the unit conversion.
        proportion -= (proportion % roundToNearest);
        val = proportion / paramUnitsPs.toBaseUnit(1);
      }

      DbService service = roleMemoryRequirement.getRole().getService();
      String templateName = roleMemoryRequirement.getNps().getTemplateName();
      DbRoleConfigGroup rcg = roleMemoryRequirement.getRole().getRoleConfigGroup();
      configs.add(new DbConfig(service, rcg, templateName, String.valueOf(val)));
    }
    return configs;
  }

  private static long calculateMemoryWithRatio(List<RoleMemoryRequirement> roleMemoryRequirements,
                                               double ratio,
                                               Map<RoleMemoryRequirement, Long> assignedBytesMap) {
    /*
     * Set the values to min if ratio = 0.0, ideal if ratio = 1.0, and a
     * interpolation of the two for any other value in between.
     */
    long memoryAssigned = 0;
    for (RoleMemoryRequirement roleMemoryRequirement : roleMemoryRequirements) {
      if (roleMemoryRequirement.getRequested() == null) {
        // there is no min/max specified just set the value to ideal
        Preconditions.checkState(roleMemoryRequirement.getConsumed().getMin() == roleMemoryRequirement.getConsumed().getIdeal());
        // The ideal is summed raw, without converting through the unit, unlike the branch below.
        memoryAssigned += roleMemoryRequirement.getConsumed().getIdeal();
      } else {
        ParamUnits paramUnits = roleMemoryRequirement.getConsumed().getUnit();
        long minimum = roleMemoryRequirement.getConsumed().getMin();
        long ideal = roleMemoryRequirement.getConsumed().getIdeal();

        // Interpolates in the requirement's own unit, truncated, and only then converts to base
        // units.
        long proportion = minimum + (long) ((ideal - minimum) * ratio);

        long assigned = paramUnits.toBaseUnit(proportion);
        memoryAssigned += assigned;

        // check if the allocated memory for the role is sane
        assignBytes(assignedBytesMap, roleMemoryRequirement, assigned);
      }
    }
    return memoryAssigned;
  }

  private static boolean shouldAssignAllMins(double ratio) {
    return Math.abs(ratio - 0) < EPSILON;
  }

  private static boolean shouldAssignAllIdeals(double ratio) {
    return Math.abs(ratio - 1) < EPSILON;
  }

  /**
   * Convert an input container RAM value to an appropriate heap size.
   * Containers will generally be a bit bigger than the heap allocated
   * for a JVM to reflect other overhead such as various memory mapped files
   * (i.e. the jars) and JVM internals (such the class cache, JIT'ed code etc.).
   *
   * @param ram the resident footprint of a container, in bytes.
   * @return the smaller size you should assign to the Java JVM to avoid it OOMing
   *         the container.
   */
  public static long convertRamToJavaHeap(long ram) {
    // The heap is the container size divided by 1.3, e.g. a 13 GiB container gives a 10 GiB heap.
    return (long) (ram / 1.3);
  }

  /**
   * The inverse of convertRamToJavaHeap operation, this converts an input Java Heap size
   * to an appropriate container heap size, which is a bit bigger than said input heap size.
   *
   * @param heap a java heap size setting, in bytes.
   * @return the container size needed to run a JVM with said heap size, in bytes
   */
  public static long convertJavaHeapToRam(long heap) {
    // The inverse only up to truncation, so converting a value back and forth can lose a byte.
    return (long) (heap * 1.3);
  }

  /**
   * Convert total physical RAM on a host into a usable RAM value, after discounting for
   * memory usage by the operating system, other daemons and system software.  This will
   * calculate the memory we expect to devote to the combined memory footprint of all
   * our resource managed processes, leaving enough aside for the other stuff.
   *
   * @param hostRam the RAM on the host machine
   * @return the RAM available for use by resource managed processes.
   */
  public static long convertHostRamToUsableRam(long hostRam) {
    return (long) (hostRam * 0.8);
  }

  /**
   * Convert the total physical RAM on a node into a usable RAM value for YARN
   * auto configuration. This does the same thing as convertHostRamToUsableRam,
   * but the usable fraction grows with the host's RAM: 80% up to 8 GiB,
   * 85% up to 64 GiB and 90% above that.
   *
   * @param hostRam the total RAM on the machine
   * @return Number of bytes to use for container config, based on hostRam.
   */
  public static long convertHostRamToUsableRamForYarnAutoConfig(long hostRam) {
    // The thresholds are inclusive, e.g. exactly 8 GiB uses 0.8 (6.4 GiB) and 16 GiB uses 0.85
    // (13.6 GiB).
    if (hostRam <= 8L * (1<<30)) {
      return (long) (hostRam * 0.8);

    } else if (hostRam <= 64L * (1<<30)) {
      return (long) (hostRam * 0.85);

    } else {
      return (long) (hostRam * 0.9);
    }
  }

  /**
   * Convert total physical RAM on a host into a corresponding usable heap size in bytes.
   *
   * @param hostRam the total RAM on the machine
   * @return a heap size
   */
  public static long convertHostRamToUsableJavaHeap(long hostRam) {
    return convertRamToJavaHeap(convertHostRamToUsableRam(hostRam));
  }

  /**
   * Returns the minimum container memory size (in megabytes) required for yarn containers,
   * the largest of the default AM, map and reduce memory sizes.
   */
  public static long calculateContainerMemMBMin(Release version) {
    // The defaults depend on the release, so the result changes with the version.
    long amMb = MR2Params.AM_RESOURCE_MB.getDefaultValue(version);
    long mapMb = MR2Params.MAP_MEMORY_MB.getDefaultValue(version);
    long reduceMb = MR2Params.REDUCE_MEMORY_MB.getDefaultValue(version);
    return Math.max(amMb, Math.max(mapMb, reduceMb));
  }

  /**
   * Returns the ideal container memory size (in megabytes) for yarn containers on a host.
   *
   * @param totalPhysMemBytes the total physical memory on the host
   * @return the ideal container mb size
   */
  public static long calculateContainerMemMBIdeal(long totalPhysMemBytes) {
    // 80% of host RAM in MiB, e.g. 10 GiB gives 8192.
    long totalMemBytes = (long) (totalPhysMemBytes * 0.8) / (1024 * 1024);
    return totalMemBytes;
  }

  /**
   * Returns the number of vcores to assign a NodeManager.
   *
   * @param numCores the number of cores on the host
   * @return suggested vcores for nodemanager use
   */
  public static long calculateNodeManagerContainerVCores(long numCores) {
    // one vcore per physical core
    return numCores;
  }

  /**
   * Returns suggested number of reduce tasks for a host
   *
   * @param totalReduceSlots the suggested number of reduce slots for the host
   * @return suggested reduce tasks
   */
  public static long calculateReduceTasks(long totalReduceSlots) {
    // Half the slots, rounded down, at least 1.
    return Math.max(1, totalReduceSlots / 2);
  }

  /**
   * Returns suggested NodeManager heartbeat interval
   *
   * @param numNodeManagers the number of NodeManagers in the cluster
   * @return suggested heartbeat interval, never less than 100
   */
  public static long calculateYarnHeartbeatInterval(long numNodeManagers) {
    // 10 per NodeManager, with a floor of 100 that holds up to 10 nodes, e.g. 50 nodes gives 500.
    return Math.max(100L, 10 * numNodeManagers);
  }

  public static long calculateImpalaDaemonMemLimitIdeal(long totalPhysMemBytes) {
    return (long) (totalPhysMemBytes * 0.8);
  }

  public static long calculateHbaseRegionServerMemLimitIdeal(long totalPhysMemBytes) {

    long idealByUtil = (long) (totalPhysMemBytes * 0.8);
    // Caps the ideal at 31 GiB, which is below 80% of any host with more than 38.75 GiB of RAM.
    long thirtyOneGigs = 31L * (1 << 30);
    return Math.min(idealByUtil, thirtyOneGigs);
  }

  public static long calculateSolrServerMemIdeal(long totalPhysMemBytes) {
    return (long) (totalPhysMemBytes * 0.8);
  }

  public static long calculateSparkWorkerMemIdeal(long totalPhysMemBytes) {
    return (long) (totalPhysMemBytes * 0.8);
  }

  /**
   * Calculates an ideal for NameNode heap size based on the number of blocks.
   *
   * @param version the release, used to look up the default heap size
   * @param numBlocks the number of blocks
   * @return suggested heap ideal in bytes
   */
  public static long calculateNameNodeHeapIdeal(Release version, long numBlocks) {
    // NameNode:    1GB per million blocks
    long ideal = numBlocks * (1024 * 1024 * 1024) / 1000000;
    // make sure the heap ideal is at least the default
    return Math.max(ideal, HdfsParams.NAMENODE_HEAPSIZE.getDefaultValue(version));
  }

  /**
   * Returns JobTracker heap ideal, following a logarithmic curve over the
   * number of TaskTrackers.
   *
   * @param version the release, used to look up the default heap size
   * @param numTTs the number of task trackers (nodes in the cluster).
   * @return the suggested ideal heap size for the java heap.
   */
  public static long calculateJobTrackerHeapIdeal(Release version, long numTTs) {
    long ideal;

    // use minimum needs of jobtracker up until 5 nodes.
    if (numTTs <= 5L) {
      // 1 GiB, still subject to the release default as a floor below.
      ideal = 1024 * 1024 * 1024;
    } else {
    // A*log(x) - B
      ideal = Math.round(2.5466129285862393E9 * Math.log(numTTs) - 2.6019933306E9);
    }

    // The release default acts as a floor for the log curve and the small-cluster value alike.
    long minimum = MapReduceParams.JOBTRACKER_JAVA_HEAPSIZE.getDefaultValue(version);
    return Math.max(ideal, minimum);
  }

  public static long pickHiveSparkCores(long totalCores, long minCores,
      long fourWasted, long fiveWasted, long sixWasted) {
    // Picks the core count with the least waste. On ties the smaller count wins only when it is
    // strictly less wasteful, so 6 is preferred, then 5.
    long ret = 6;
    long wasted = sixWasted;
    if (fiveWasted < wasted) {
      ret = 5;
      wasted = fiveWasted;
    }
    if (fourWasted < wasted) {
      ret = 4;
      wasted = fourWasted;
    }
    // Compares only the waste of the chosen option against totalCores.
    if (totalCores == wasted) {
      // every choice wastes all cores, so fall back to the minimum
      return minCores;
    }
    return ret;
  }

  public static long calculateHiveSparkDriverMemory(long nmResourceMemoryMb) {
    long ONE_GIG_IN_MB = 1024;
    final long MB = 1024 * 1024;
    // The thresholds are inclusive and in MiB, while the result is in bytes, e.g. 12288 MiB gives
    // 4 GiB.
    if (nmResourceMemoryMb >= 50 * ONE_GIG_IN_MB) {
      return 12 * 1024 * MB;
    } else if (nmResourceMemoryMb >= 12 * ONE_GIG_IN_MB) {
      // between 12 and 50 gigs, we should get 4g to run the driver
      return 4 * 1024 * MB;
    } else if (nmResourceMemoryMb >= ONE_GIG_IN_MB) {
      // between 1g and 12 gigs, we should get 1g to run the driver
      return 1 * 1024 * MB;
    } else if (nmResourceMemoryMb >= 256) {
      // between 256MB and 1G, we should get 256MB to run the driver
      return 256 * MB;
    }
    // anything else gets all the nodemanager gets
    return nmResourceMemoryMb * MB;
  }

  public static long calculateHiveSparkExecutorMemoryTotal(
      long nmResourceMemoryMb, long vcores, long sparkExecutorCores) {
    // Executors per node are vcores / sparkExecutorCores, using integer division. When that
    // quotient is zero, the division throws ArithmeticException.
    return nmResourceMemoryMb * 1024 * 1024 / (vcores / sparkExecutorCores);
  }

  public static long computeMapredSubmitReplication(
      long hdfsReplicationFactor, Number numDataNodes) {
    long datanodes = numDataNodes.longValue();
    if (datanodes < 1) {
      return hdfsReplicationFactor;
    }
    // With fewer DataNodes than the factor it uses the node count, but never below the integer
    // square root, e.g. factor 3 with 100 nodes gives 10.
    return Math.max(Math.min(hdfsReplicationFactor, datanodes), (long) Math.sqrt(datanodes));
  }

  public static long computeHiveHmsMaxMessageSize(long heapSize, long defaultMaxMsgSize) {
      // Computed as a long and capped at Integer.MAX_VALUE so the result fits in an int.
      return Math.min(Math.max(heapSize / 10, defaultMaxMsgSize), Integer.MAX_VALUE);
  }

  /**
   * Placeholder method for rules-driven debugging. Just returns its argument,
   * but can be called from within the rules to insert values into the rule
   * debugging.
   *
   * @param object the Object to inspect
   * @param note a text message wrapping the inspected value.
   * @return object, just as passed in.
   */
  public static Object inspect(Object object, String note) {
    /* Intentionally does nothing. Use for one-off rule evaluation
       testing/debugging only. */
    return object;
  }

  /**
   * Ignores both arguments.
   */
  public static boolean inspectBool(Object object, String note) {
    /* Always true, so it can be used in a rule condition without
     * changing the rule output.
     */
    return true;
  }

}
