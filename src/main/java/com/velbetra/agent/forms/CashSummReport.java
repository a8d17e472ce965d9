/*
 * A grid form that uses BaseGrid behaviour unchanged and adds nothing of its own.
 */
package com.velbetra.agent.forms;

public class CashSummReport extends BaseGrid
{
}
