/*
 * A paged grid form that adds nothing to what it inherits.
 */
package com.velbetra.agent.forms;

public class GeneralBalance extends BasePagedGrid {

}
