/*
 * Declares an empty class with no fields or methods.
 */
package com.velbetra.agent.FormEngine;

public class FormHierarchyBuilder {
}
