/*
 * A grid form that adds nothing to the BaseGrid behaviour it inherits.
 */
package com.velbetra.agent.forms;

public class AdvanceList extends BaseGrid
{
}
