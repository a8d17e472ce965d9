/*
 * Names the possible origins of a scan request; NONE marks no source.
 */
package com.velbetra.agent.forms.BarCodeScan;

enum IntentSource {
  NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
}
