/*
 * Holds the settings for reaching an S3-style gateway: a REST URL, a bucket and an access key with
 * its secret, each a plain mutable string set through its setter. JAXB maps it to the
 * ozoneS3GatewayInfo root element using the no-argument constructor and the getter/setter pairs.
 * Equality and hashing cover all four fields, while toString masks the secret.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ozoneS3GatewayInfo")
public class ApiOzoneS3GatewayInfo {
  private String restUrl;
  private String bucket;
  private String awsAccessKey;
  private String awsSecret;

  public ApiOzoneS3GatewayInfo() {
  }

  public String getRestUrl() {
    return restUrl;
  }

  public void setRestUrl(String restUrl) {
    this.restUrl = restUrl;
  }

  public String getBucket() {
    return bucket;
  }

  public void setBucket(String bucket) {
    this.bucket = bucket;
  }

  public String getAwsAccessKey() {
    return awsAccessKey;
  }

  public void setAwsAccessKey(String awsAccessKey) {
    this.awsAccessKey = awsAccessKey;
  }

  public String getAwsSecret() {
    return awsSecret;
  }

  public void setAwsSecret(String awsSecret) {
    this.awsSecret = awsSecret;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiOzoneS3GatewayInfo that = (ApiOzoneS3GatewayInfo) o;
    return Objects.equal(restUrl, that.restUrl) &&
        Objects.equal(bucket, that.bucket) &&
        Objects.equal(awsAccessKey, that.awsAccessKey) &&
        Objects.equal(awsSecret, that.awsSecret);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(restUrl, bucket, awsAccessKey, awsSecret);
  }

  @Override
  public String toString() {
    // The secret never appears in the text form: a non-null value prints as REDACTED and a null
    // one as null, so logs still show whether it was set. equals and hashCode still use the real
    // value.
    return MoreObjects.toStringHelper(this)
        .add("restUrl", restUrl)
        .add("bucket", bucket)
        .add("awsAccessKey", awsAccessKey)
        .add("awsSecret", awsSecret == null ? null : "REDACTED")
        .toString();
  }
}
