/*
 * Grid form that adds nothing to what BaseGrid provides.
 */
package com.velbetra.agent.forms;

public class SyncSessionDescribe extends BaseGrid {
}
