/*
 * Operations a host calls on its fragments to refresh, handle back and resize.
 */
package com.belberex.fih.common;

public interface FragmentInterface {

   void reload();

   void reloadPurchaseStatus();

   boolean onBackPressed();

   void updateUISize();
}
