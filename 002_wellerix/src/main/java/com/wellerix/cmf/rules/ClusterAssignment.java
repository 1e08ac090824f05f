/*
 * Holds one fixed plan of host numbers per role for a range of cluster sizes, together with a
 * label, the range bounds and a colocate flag. Instances are made only through the nested Builder.
 * Its varargs setters snapshot each role's hosts into an immutable list, and build hands the
 * builder to a private constructor that copies every list into a mutable list whose string form
 * drops the brackets. Getters then return those copies directly. All 32 host setters must be
 * called before build, because the constructor copies every one of them.
 */
package com.wellerix.cmf.rules;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Defines the role assignments to be used for a particular cluster size bucket.
 */
public class ClusterAssignment {

  /**
   * Label of the size bucket; null if the builder never set it.
   */
  private String name;
  /**
   * Bounds of the size bucket, 0 when unset; this class stores them but never compares them with a
   * cluster size or checks that lower is below upper.
   */
  private int lowerBound;
  private int upperBound;

  // Indicates whether the assigner can assign multiple roles to the same host.
  private boolean colocate;

  // The following are the actual assignments to hostIds.
  private Collection<Long> nnHosts;
  /**
   * From construction on, each host field holds its own ArrayListForJavaRepr, never null, keeping
   * the order and duplicates of the setter arguments.
   */
  private Collection<Long> balancerHosts;
  private Collection<Long> snnHosts;
  private Collection<Long> zkHosts;
  private Collection<Long> jtHosts;
  private Collection<Long> rmHosts;
  private Collection<Long> jhHosts;
  private Collection<Long> hbmHosts;
  private Collection<Long> hueHosts;
  private Collection<Long> oozieHosts;
  private Collection<Long> sqoopHosts;
  private Collection<Long> amonHosts;
  private Collection<Long> smonHosts;
  private Collection<Long> repmanHosts;
  private Collection<Long> eventsrvHosts;
  private Collection<Long> alertpubHosts;
  private Collection<Long> hostmonHosts;
  private Collection<Long> cdxHosts;
  private Collection<Long> navigatorHosts;
  private Collection<Long> navigatorMetaServerHosts;
  private Collection<Long> statestoreHosts;
  private Collection<Long> catalogServerHosts;
  private Collection<Long> llamaHosts;
  private Collection<Long> hiveMetastoreHosts;
  private Collection<Long> hiveServer2Hosts;
  private Collection<Long> solrServerHosts;
  private Collection<Long> hbaseIndexerHosts;
  private Collection<Long> sparkMasterHosts;
  private Collection<Long> sparkYarnHistoryServerHosts;
  private Collection<Long> sentryServerHosts;
  private Collection<Long> authServiceHosts;
  private Collection<Long> authLBHosts;

  /**
   * List whose string form is its elements joined by ", ", without brackets.
   */
  private static class ArrayListForJavaRepr<E> extends ArrayList<E> {
    /**
     * Copies the elements of c in its iteration order; a null c throws NullPointerException, as
     * ArrayList's copy constructor does.
     */
    public ArrayListForJavaRepr(Collection<? extends E> c) {
      super(c);
    }
    /**
     * Joins the elements with comma and space, so hosts 0, 1 and 3 print as "0, 1, 3" rather than
     * ArrayList's default "[0, 1, 3]".
     */
    @Override
    public String toString() { return Joiner.on(", ").join(this); }
  }

  /**
   * Builder which allows for the easy constructing of {@link ClusterAssignment}.
   */
  static class Builder {
    /**
     * Builder state starts as null, 0 and false; every setter overwrites the previous value, so
     * the last call for a field wins.
     */
    private String name;
    private int lowerBound;
    private int upperBound;
    private boolean colocate;

    // The following are the actual assignments to hostIds.
    private Collection<Long> nnHosts;
    /**
     * Each host list stays null until its setter runs, and a null one makes build fail, so all 32
     * must be set.
     */
    private Collection<Long> balancerHosts;
    private Collection<Long> snnHosts;
    private Collection<Long> zkHosts;
    private Collection<Long> jtHosts;
    private Collection<Long> rmHosts;
    private Collection<Long> jhHosts;
    private Collection<Long> hbmHosts;
    private Collection<Long> hueHosts;
    private Collection<Long> oozieHosts;
    private Collection<Long> sqoopHosts;
    private Collection<Long> amonHosts;
    private Collection<Long> smonHosts;
    private Collection<Long> repmanHosts;
    private Collection<Long> eventsrvHosts;
    private Collection<Long> alertpubHosts;
    private Collection<Long> hostmonHosts;
    private Collection<Long> cdxHosts;
    private Collection<Long> navigatorHosts;
    private Collection<Long> navigatorMetaServerHosts;
    private Collection<Long> statestoreHosts;
    private Collection<Long> catalogServerHosts;
    private Collection<Long> llamaHosts;
    private Collection<Long> hiveMetastoreHosts;
    private Collection<Long> hiveServer2Hosts;
    private Collection<Long> solrServerHosts;
    private Collection<Long> hbaseIndexerHosts;
    private Collection<Long> sparkMasterHosts;
    private Collection<Long> sparkYarnHistoryServerHosts;
    private Collection<Long> sentryServerHosts;
    private Collection<Long> authServiceHosts;
    private Collection<Long> authLBHosts;

    /**
     * Returns this builder so calls can be chained, as every setter here does.
     */
    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder lowerBound(int lowerBound) {
      this.lowerBound = lowerBound;
      return this;
    }

    public Builder upperBound(int upperBound) {
      this.upperBound = upperBound;
      return this;
    }

    public Builder colocate(boolean colocate) {
      this.colocate = colocate;
      return this;
    }

    /**
     * ImmutableList.copyOf snapshots the varargs array, so later writes to that array do not reach
     * the builder. Calling with no arguments gives an empty list, and a null element throws
     * NullPointerException at once.
     */
    public Builder nnHosts(Long... nnHosts) {
      this.nnHosts = ImmutableList.copyOf(nnHosts);
      return this;
    }

    public Builder balancerHosts(Long... balancerHosts) {
      this.balancerHosts = ImmutableList.copyOf(balancerHosts);
      return this;
    }

    public Builder snnHosts(Long... snnHosts) {
      this.snnHosts = ImmutableList.copyOf(snnHosts);
      return this;
    }

    /**
     * Accepts several hosts; for instance zkHosts(0L, 1L, 3L) stores a three-element list in that
     * order.
     */
    public Builder zkHosts(Long... zkHosts) {
      this.zkHosts = ImmutableList.copyOf(zkHosts);
      return this;
    }

    public Builder jtHosts(Long... jtHosts) {
      this.jtHosts = ImmutableList.copyOf(jtHosts);
      return this;
    }

    public Builder rmHosts(Long... rmHosts) {
      this.rmHosts = ImmutableList.copyOf(rmHosts);
      return this;
    }

    public Builder jhHosts(Long... jhHosts) {
      this.jhHosts = ImmutableList.copyOf(jhHosts);
      return this;
    }

    public Builder hbmHosts(Long... hbmHosts) {
      this.hbmHosts = ImmutableList.copyOf(hbmHosts);
      return this;
    }

    public Builder hueHosts(Long... hueHosts) {
      this.hueHosts = ImmutableList.copyOf(hueHosts);
      return this;
    }

    public Builder oozieHosts(Long... oozieHosts) {
      this.oozieHosts = ImmutableList.copyOf(oozieHosts);
      return this;
    }

    public Builder sqoopHosts(Long... sqoopHosts) {
      this.sqoopHosts = ImmutableList.copyOf(sqoopHosts);
      return this;
    }

    public Builder amonHosts(Long... amonHosts) {
      this.amonHosts = ImmutableList.copyOf(amonHosts);
      return this;
    }

    public Builder smonHosts(Long... smonHosts) {
      this.smonHosts = ImmutableList.copyOf(smonHosts);
      return this;
    }

    public Builder repmanHosts(Long... repmanHosts) {
      this.repmanHosts = ImmutableList.copyOf(repmanHosts);
      return this;
    }

    public Builder eventsrvHosts(Long... eventsrvHosts) {
      this.eventsrvHosts = ImmutableList.copyOf(eventsrvHosts);
      return this;
    }

    public Builder alertpubHosts(Long... alertpubHosts) {
      this.alertpubHosts = ImmutableList.copyOf(alertpubHosts);
      return this;
    }

    public Builder hostmonHosts(Long... hostmonHosts) {
      this.hostmonHosts= ImmutableList.copyOf(hostmonHosts);
      return this;
    }

    public Builder cdxHosts(Long... cdxHosts) {
      this.cdxHosts= ImmutableList.copyOf(cdxHosts);
      return this;
    }

    public Builder navigatorHosts(Long... navigatorHosts) {
      this.navigatorHosts= ImmutableList.copyOf(navigatorHosts);
      return this;
    }

    public Builder navigatorMetaServerHosts(Long... navigatorMetaServerHosts) {
      this.navigatorMetaServerHosts= ImmutableList.copyOf(navigatorMetaServerHosts);
      return this;
    }

    public Builder statestoreHosts(Long... statestoreHosts) {
      this.statestoreHosts= ImmutableList.copyOf(statestoreHosts);
      return this;
    }

    public Builder catalogServerHosts(Long... catalogServerHosts) {
      this.catalogServerHosts= ImmutableList.copyOf(catalogServerHosts);
      return this;
    }

    public Builder llamaHosts(Long... llamaHosts) {
      this.llamaHosts= ImmutableList.copyOf(llamaHosts);
      return this;
    }

    /**
     * This setter sits before hiveMetastoreHosts, while the constructor copies them in the
     * opposite order. Call order never matters, because each setter writes only its own field.
     */
    public Builder hiveServer2Hosts(Long... hiveServer2Hosts) {
      this.hiveServer2Hosts= ImmutableList.copyOf(hiveServer2Hosts);
      return this;
    }

    public Builder hiveMetastoreHosts(Long... hiveMetastoreHosts) {
      this.hiveMetastoreHosts= ImmutableList.copyOf(hiveMetastoreHosts);
      return this;
    }

    public Builder solrServerHosts(Long... solrServerHosts) {
      this.solrServerHosts= ImmutableList.copyOf(solrServerHosts);
      return this;
    }

    public Builder hbaseIndexerHosts(Long... hbaseIndexerHosts) {
      this.hbaseIndexerHosts= ImmutableList.copyOf(hbaseIndexerHosts);
      return this;
    }

    /**
     * Same copy rules as the other host setters; only the parameter name differs.
     */
    public Builder sparkMasterHosts(Long... hosts) {
      this.sparkMasterHosts = ImmutableList.copyOf(hosts);
      return this;
    }

    public Builder sparkYarnHistoryServerHosts(Long... hosts) {
      this.sparkYarnHistoryServerHosts = ImmutableList.copyOf(hosts);
      return this;
    }

    public Builder sentryServerHosts(Long... hosts) {
      this.sentryServerHosts = ImmutableList.copyOf(hosts);
      return this;
    }

    public Builder authServiceHosts(Long... hosts) {
      this.authServiceHosts = ImmutableList.copyOf(hosts);
      return this;
    }

    /**
     * Last host setter; like the rest, calling it twice keeps only the second list.
     */
    public Builder authLBHosts(Long... hosts) {
      this.authLBHosts = ImmutableList.copyOf(hosts);
      return this;
    }

    /**
     * Creates an independent instance: the constructor copies every list, so the builder can be
     * changed or built again without altering instances already built.
     */
    public ClusterAssignment build() {
      return new ClusterAssignment(this);
    }
  }

  /**
   * Only entry to construction, since the constructor is private; returns a fresh builder with
   * every field unset.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Copies the scalar fields as they are and wraps each builder list in a new
   * ArrayListForJavaRepr. If any of the 32 host lists was never set, the copy constructor throws
   * NullPointerException and no instance is made.
   */
  private ClusterAssignment(Builder builder) {
    name = builder.name;
    lowerBound = builder.lowerBound;
    upperBound = builder.upperBound;
    colocate = builder.colocate;
    // The order of these copies has no effect on the result, since each one reads only its own
    // builder field.
    nnHosts = new ArrayListForJavaRepr<Long>(builder.nnHosts);
    balancerHosts = new ArrayListForJavaRepr<Long>(builder.balancerHosts);
    snnHosts = new ArrayListForJavaRepr<Long>(builder.snnHosts);
    zkHosts = new ArrayListForJavaRepr<Long>(builder.zkHosts);
    jtHosts = new ArrayListForJavaRepr<Long>(builder.jtHosts);
    rmHosts = new ArrayListForJavaRepr<Long>(builder.rmHosts);
    jhHosts = new ArrayListForJavaRepr<Long>(builder.jhHosts);
    hbmHosts = new ArrayListForJavaRepr<Long>(builder.hbmHosts);
    hueHosts = new ArrayListForJavaRepr<Long>(builder.hueHosts);
    oozieHosts = new ArrayListForJavaRepr<Long>(builder.oozieHosts);
    sqoopHosts = new ArrayListForJavaRepr<Long>(builder.sqoopHosts);
    amonHosts = new ArrayListForJavaRepr<Long>(builder.amonHosts);
    smonHosts = new ArrayListForJavaRepr<Long>(builder.smonHosts);
    repmanHosts = new ArrayListForJavaRepr<Long>(builder.repmanHosts);
    eventsrvHosts = new ArrayListForJavaRepr<Long>(builder.eventsrvHosts);
    alertpubHosts= new ArrayListForJavaRepr<Long>(builder.alertpubHosts);
    hostmonHosts= new ArrayListForJavaRepr<Long>(builder.hostmonHosts);
    cdxHosts= new ArrayListForJavaRepr<Long>(builder.cdxHosts);
    navigatorHosts= new ArrayListForJavaRepr<Long>(builder.navigatorHosts);
    navigatorMetaServerHosts= new ArrayListForJavaRepr<Long>(builder.navigatorMetaServerHosts);
    statestoreHosts= new ArrayListForJavaRepr<Long>(builder.statestoreHosts);
    catalogServerHosts= new ArrayListForJavaRepr<Long>(builder.catalogServerHosts);
    llamaHosts= new ArrayListForJavaRepr<Long>(builder.llamaHosts);
    hiveMetastoreHosts= new ArrayListForJavaRepr<Long>(builder.hiveMetastoreHosts);
    hiveServer2Hosts= new ArrayListForJavaRepr<Long>(builder.hiveServer2Hosts);
    solrServerHosts= new ArrayListForJavaRepr<Long>(builder.solrServerHosts);
    hbaseIndexerHosts= new ArrayListForJavaRepr<Long>(builder.hbaseIndexerHosts);
    sparkMasterHosts= new ArrayListForJavaRepr<Long>(builder.sparkMasterHosts);
    sparkYarnHistoryServerHosts= new ArrayListForJavaRepr<Long>(builder.sparkYarnHistoryServerHosts);
    sentryServerHosts = new ArrayListForJavaRepr<Long>(builder.sentryServerHosts);
    authServiceHosts = new ArrayListForJavaRepr<Long>(builder.authServiceHosts);
    authLBHosts = new ArrayListForJavaRepr<Long>(builder.authLBHosts);
  }

  /**
   * Returns the label given to the builder, or null if none was.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the lower bound as stored, 0 if unset; nothing here keeps it below getUpperBound.
   */
  public int getLowerBound() {
    return lowerBound;
  }

  public int getUpperBound() {
    return upperBound;
  }

  /**
   * Named without the get prefix; returns false unless the builder's colocate(true) was called.
   */
  public boolean colocate() {
    return colocate;
  }

  /**
   * Returns the stored list itself, not a copy, so changes made through it are seen by every later
   * reader of this instance; the same holds for each host getter below.
   */
  public Collection<Long> getNnHosts() {
    return nnHosts;
  }

  public Collection<Long> getBalancerHosts() {
    return balancerHosts;
  }

  public Collection<Long> getSnnHosts() {
    return snnHosts;
  }

  public Collection<Long> getZkHosts() {
    return zkHosts;
  }

  public Collection<Long> getJtHosts() {
    return jtHosts;
  }

  public Collection<Long> getRmHosts() {
    return rmHosts;
  }

  public Collection<Long> getJhHosts() {
    return jhHosts;
  }

  public Collection<Long> getHbmHosts() {
    return hbmHosts;
  }

  public Collection<Long> getHueHosts() {
    return hueHosts;
  }

  public Collection<Long> getOozieHosts() {
    return oozieHosts;
  }

  public Collection<Long> getSqoopHosts() {
    return sqoopHosts;
  }

  public Collection<Long> getAmonHosts() {
    return amonHosts;
  }

  public Collection<Long> getSmonHosts() {
    return smonHosts;
  }

  public Collection<Long> getRepmanHosts() {
    return repmanHosts;
  }

  public Collection<Long> getEventsrvHosts() {
    return eventsrvHosts;
  }

  public Collection<Long> getAlertpubHosts() {
    return alertpubHosts;
  }

  public Collection<Long> getHostmonHosts() {
    return hostmonHosts;
  }

  public Collection<Long> getCdxHosts() {
    return cdxHosts;
  }

  public Collection<Long> getNavigatorHosts() {
    return navigatorHosts;
  }

  public Collection<Long> getNavigatorMetaServerHosts() {
    return navigatorMetaServerHosts;
  }

  public Collection<Long> getStatestoreHosts() {
    return statestoreHosts;
  }

  public Collection<Long> getCatalogServerHosts() {
    return catalogServerHosts;
  }

  public Collection<Long> getLlamaHosts() {
    return llamaHosts;
  }

  public Collection<Long> getHiveMetastoreHosts() {
    return hiveMetastoreHosts;
  }

  public Collection<Long> getHiveServer2Hosts() {
    return hiveServer2Hosts;
  }

  public Collection<Long> getSolrServerHosts() {
    return solrServerHosts;
  }

  public Collection<Long> getHbaseIndexerHosts() {
    return hbaseIndexerHosts;
  }

  public Collection<Long> getSparkMasterHosts() {
    return sparkMasterHosts;
  }

  public Collection<Long> getSparkYarnHistoryServerHosts() {
    return sparkYarnHistoryServerHosts;
  }

  public Collection<Long> getSentryServerHosts() {
    return sentryServerHosts;
  }

  public Collection<Long> getAuthServiceHosts() {
    return authServiceHosts;
  }

  /**
   * Last host getter; like the others, it never returns null for a built instance.
   */
  public Collection<Long> getAuthLBHosts() {
    return authLBHosts;
  }

}
