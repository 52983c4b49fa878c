package de.renritia.model;

public enum SortOrder
{
  // this order:
  ORDER_NORMAL,
  // date order:
  ORDER_DATE,
  // reverse order:
  ORDER_REVERSED,
  // this order grouped by date:
  ORDER_NORMAL_DATE,
  // reverse order grouped by date:
  ORDER_REVERSED_DATE;

  /**
   * True only for the two grouped-by-date variants.
   */
  public static boolean isDateOrder(SortOrder sortOrder)
  {
    return sortOrder == ORDER_NORMAL_DATE || sortOrder == ORDER_REVERSED_DATE;
  }

  public static boolean isReversedOrder(SortOrder sortOrder)
  {
    return sortOrder == ORDER_REVERSED || sortOrder == ORDER_REVERSED_DATE;
  }
}
