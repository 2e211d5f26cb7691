/*
 * Stand-in for the org.ofbiz host framework's ProductEvents: the quote events use only its class
 * name.
 */
package org.ofbiz.product.product;

public class ProductEvents {
}
