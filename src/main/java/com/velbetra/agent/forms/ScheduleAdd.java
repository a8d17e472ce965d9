/*
 * Reuses the audit schedule form with isNeedRowDescribe switched off.
 */
package com.velbetra.agent.forms;

  public class ScheduleAdd extends ScheduleAddAudit {

    public ScheduleAdd(){
      super();
      isNeedRowDescribe = false;
    }
}
