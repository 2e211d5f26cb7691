/*
 * Stand-in for the org.ofbiz host framework's GenericEntityException.
 */
package org.ofbiz.entity;

public class GenericEntityException extends Exception {
}
