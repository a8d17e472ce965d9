/*
 * Grid form relying entirely on inherited BaseGrid behaviour; it declares no members.
 */
package com.velbetra.agent.forms;

public class ScheduleTaskReportList extends BaseGrid {
}
