package com.belribex;

/**
 * Ids of the data-binding variables used in the app's layouts, as the data-binding compiler numbers
 * them: _all first, then the names in alphabetical order.
 */
public class BR {
  public static final int _all = 0;

  public static final int callGroupsVm = 1;

  public static final int item = 2;

  public static final int onClickItemListener = 3;

  public static final int vm = 4;
}
