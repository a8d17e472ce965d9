package com.velbetra.agent.forms;

/**
 * Продажи локаций, сотрудников по регионам.
 */
  public class SalesDistrReport extends BaseGrid {
}
