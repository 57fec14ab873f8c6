/*
 * Serializable record of one purchase, whose status holds one of the three STATUS_ constants
 * below.
 */
package euso.astrosecrets.android;

import java.io.Serializable;

public final class Purchase implements Serializable {

  public String packageName;
  public String orderId;
  public String purchaseToken;
  public String receipt;
  public int status;

  public void resetPending() {
    if (STATUS_PENDING == status) {
      status = STATUS_NOT_SUBSCRIBED;
    }
  }

  public boolean isSubscribed() {
    // True only for the net.astrosecret.free package with subscribed status; isPending holds only
    // for other packages with pending status.
    return "net.astrosecret.free".equals(packageName) && STATUS_SUBSCRIBED == status;
  }

  public boolean isPending() {
    return !"net.astrosecret.free".equals(packageName) && STATUS_PENDING == status;
  }

  @Override
  public String toString() {
    return packageName + ", status: " + status;
  }

  public static final int STATUS_NOT_SUBSCRIBED = 0;
  public static final int STATUS_PENDING = 1;
  public static final int STATUS_SUBSCRIBED = 2;

}
