/*
 * Copies the display fields of a Play Billing SkuDetails into plain strings when it is built, so
 * callers can read the title, description, formatted price and product id without keeping the
 * library object.
 */
package com.solrodex.sgp.billing2;

import com.android.billingclient.api.SkuDetails;

public class SkuDetailsInfo {
  private final String sku;
  private String productId;
  private String description;
  private String price;
  private String priceAmount;
  private String title;
  private final String detailsText;

  public String getDescription() {
    return description;
  }

  public String getProductId() {
    return productId;
  }

  public String getTitle() {
    return title;
  }

  public String getSku() {
    return sku;
  }

  public String getPrice() {
    return price;
  }

  /**
   * The sku argument is stored as given and may differ from details.getSku(), which goes into
   * productId. priceAmount holds the micros value as decimal text, so a price of 1.20 is stored as
   * "1200000".
   */
  public SkuDetailsInfo(final String sku, final SkuDetails details) {
    this.sku = sku;
    this.detailsText = null;
    this.productId = details.getSku();
    this.price = details.getPrice();
    this.description = details.getDescription();
    this.title = details.getTitle();
    this.priceAmount = String.valueOf(details.getPriceAmountMicros());
  }

  @Override
  public String toString() {
    return "SkuDetails:" + detailsText;
  }
}
