/*
 * Holds one item row of an imported quote sheet as plain fields with getters and setters and no
 * checks. The text fields describe the product; quantity, price and total are BigDecimal. Nothing
 * here derives total from quantity and price, so whatever fills the row must set it.
 */
package org.ofbiz.order.exeltemplet;

import java.math.BigDecimal;

/**
 * One item row read from an imported quote sheet.
 */
public class ImportDataObject {
	/**
	 * Kept as text, not as a number.
	 */
	private String productIndex;
	private String productId;
	private String productName;
	private String brandName;
	private String internalName;
	private String unit;
	/**
	 * The amounts stay null until set; BigDecimal keeps their decimal digits exact.
	 */
	private BigDecimal quantity;
	private BigDecimal price;
	private BigDecimal total;

	public String getProductIndex() {
		return productIndex;
	}

	public void setProductIndex(String productIndex) {
		this.productIndex = productIndex;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public BigDecimal getTotal() {
		return total;
	}

	public void setTotal(BigDecimal total) {
		this.total = total;
	}
}
