/*
 * Declares an empty public class with no fields or methods.
 */
package com.velbetra.agent.forms.OnSyncService;

public class Connection {
}
