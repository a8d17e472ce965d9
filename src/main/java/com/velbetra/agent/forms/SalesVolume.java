package com.velbetra.agent.forms;

/**
 * Продажи в литрах.
 */
  public class SalesVolume extends BaseGrid {
}
