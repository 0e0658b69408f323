package com.solrodex.sgp.billing2;

import com.android.billingclient.api.SkuDetails;

/**
 * Copies the fields of one SkuDetails at construction time.
 */
public class SkuDetailsInfo {
  private final String sku;
  private String title;
  private String description;
  private String price;
  private String priceAmount;
  private String type;
  private final String detailsText;

  public String getDescription() {
    return description;
  }

  public String getTitle() {
    return title;
  }

  public String getType() {
    return type;
  }

  public String getSku() {
    return sku;
  }

  public String getPrice() {
    return price;
  }

  public SkuDetailsInfo(final String sku, final SkuDetails details) {
    this.sku = sku;
    // Always null here, so toString always yields "SkuDetails:null".
    this.detailsText = null;
    // The one-letter getters on SkuDetails are used as they stand; their mapping to fields follows
    // the assignments here.
    this.title = details.c();
    this.price = details.e();
    this.description = details.b();
    this.type = details.d();
    this.priceAmount = details.a();
  }

  @Override
  public String toString() {
    return "SkuDetails:" + detailsText;
  }
}
