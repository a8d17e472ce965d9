/*
 * Grid form that adds nothing to what BaseGrid already does.
 */
package com.velbetra.agent.forms;

public class TareDebt extends BaseGrid {
}
