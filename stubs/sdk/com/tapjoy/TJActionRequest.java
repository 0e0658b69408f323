// Stand-in for the Tapjoy SDK: a purchase or reward request from a placement (never made here).
package com.tapjoy;

public interface TJActionRequest {
}
