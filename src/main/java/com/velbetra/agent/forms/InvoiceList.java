package com.velbetra.agent.forms;

/**
 * Форма списка накладных
 */
public class InvoiceList extends BaseGrid {
}
