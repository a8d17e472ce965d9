/*
 * Inherits everything from PhotoView unchanged, adding no members of its own.
 */
package com.velbetra.agent.forms;

public class SchedulePhotoView extends PhotoView {
	
}
