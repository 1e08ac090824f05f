package com.wellerix.server.cmf.cloud;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The cloud providers, regions, operating systems and instance types that the add-cloud-hosts
 * wizard offers, and the stock images it launches.
 */
public final class CloudConstants {

  private CloudConstants() {
  }

  /**
   * A cloud provider, by the id under which JClouds knows it.
   */
  public enum Provider {
    AWS_EC2("aws-ec2"),
    CLOUDSTACK("cloudstack");

    private final String jcloudsId;

    Provider(String jcloudsId) {
      this.jcloudsId = jcloudsId;
    }

    public String getJCloudsId() {
      return jcloudsId;
    }

    /**
     * @throws IllegalArgumentException if no provider has the id.
     */
    public static Provider byJCloudsId(String id) {
      for (Provider p : values()) {
        if (p.jcloudsId.equals(id)) {
          return p;
        }
      }
      throw new IllegalArgumentException("Unsupported cloud provider \"" + id + "\"");
    }
  }

  /**
   * A region (or zone) of a provider, by the id the provider gives it.
   */
  public enum Region {
    US_EAST_1("us-east-1"),
    US_WEST_1("us-west-1"),
    US_WEST_2("us-west-2"),
    EU_WEST_1("eu-west-1"),
    AP_SOUTHEAST_1("ap-southeast-1"),
    AP_SOUTHEAST_2("ap-southeast-2"),
    AP_NORTHEAST_1("ap-northeast-1"),
    SA_EAST_1("sa-east-1"),
    MTV_ZONE_1("mtv-zone-1");

    private final String id;

    Region(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }

    /**
     * @return the region with the id, or null if there is none.
     */
    public static Region byId(String id) {
      for (Region r : values()) {
        if (r.id.equals(id)) {
          return r;
        }
      }
      return null;
    }
  }

  /**
   * An operating system offered as a stock image. None is configured in this build.
   */
  public enum OS {
    ;

    public String getId() {
      return name().toLowerCase();
    }
  }

  /**
   * An instance type (hardware profile). None is configured in this build.
   */
  public enum HardwareId {
    ;

    public String getId() {
      return name().toLowerCase();
    }
  }

  /**
   * A stock image: its id in the provider's region and the user to log in as.
   */
  public static final class Image {
    private final String id;
    private final String user;

    public Image(String id, String user) {
      this.id = id;
      this.user = user;
    }

    public String getId() {
      return id;
    }

    public String getUser() {
      return user;
    }
  }

  /**
   * Stock images by "provider/os/region". No stock image is known to this build.
   */
  private static final Map<String, Image> IMAGES = ImmutableMap.of();

  /**
   * The stock image of the OS in the provider's region.
   *
   * @throws IllegalArgumentException if there is none.
   */
  public static Image getImage(Provider provider, String os, String region) {
    Image image = IMAGES.get(provider.getJCloudsId() + "/" + os + "/" + region);
    if (image == null) {
      throw new IllegalArgumentException(String.format(
          "No stock image of \"%s\" for provider %s in region %s", os, provider, region));
    }
    return image;
  }
}
