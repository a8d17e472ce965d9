/*
 * Holds the maps-receive permission name as a string constant.
 */
package com.velbetra.agent.forms;

public final class Manifest
{
  public static final class permission
  {
    public static final String MAPS_RECEIVE = "com.velbetra.agent.forms.permission.MAPS_RECEIVE";
  }
}
