/*
 * Pairs a ProductType with a module name as a value object. Two instances count as equal when both
 * fields match, with null matching only null, and hashCode is built from the same two fields, so
 * it can serve as a hash key. canEqual lets a subclass refuse equality with a plain ModuleInfo.
 * Both fields stay settable, so changing one after the object is placed in a hashed collection
 * changes its hash.
 */
package com.sensorsdata.platform.common.config;

import com.sensorsdata.platform.common.ProductType;

/**
 * 模块和产品信息
 *
 */
public class ModuleInfo {

    private ProductType product;
    private String moduleName;

    /**
     * Leaves both fields null; two instances built this way are equal and share one hash code.
     */
    public ModuleInfo() {
    }

    public ModuleInfo(ProductType product, String moduleName) {
        this.product = product;
        this.moduleName = moduleName;
    }

    public ProductType getProduct() {
        return product;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setProduct(ProductType product) {
        this.product = product;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String toString() {
        return "ModuleInfo(product=" + this.getProduct() + ", moduleName=" + this.getModuleName() + ")";
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof ModuleInfo)) {
            return false;
        } else {
            ModuleInfo other = (ModuleInfo)o;
            // Asking the other object, not this one, keeps equals symmetric when a subclass
            // overrides canEqual to accept only its own type.
            if (!other.canEqual(this)) {
                return false;
            } else {
                Object thisProduct = this.getProduct();
                Object otherProduct = other.getProduct();
                // A null product matches only another null product; otherwise the non-null value's
                // own equals decides.
                if (thisProduct == null) {
                    if (otherProduct != null) {
                        return false;
                    }
                } else if (!thisProduct.equals(otherProduct)) {
                    return false;
                }

                Object thisModuleName = this.getModuleName();
                Object otherModuleName = other.getModuleName();
                if (thisModuleName == null) {
                    if (otherModuleName != null) {
                        return false;
                    }
                } else if (!thisModuleName.equals(otherModuleName)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof ModuleInfo;
    }

    /**
     * Starts at 1 and, for each field, multiplies by 59 and adds that field's hash, or 43 for
     * null. With both fields null: 1*59+43 = 102, then 102*59+43 = 6061.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object thisProduct = this.getProduct();
        result = result * PRIME + (thisProduct == null ? 43 : thisProduct.hashCode());
        Object thisModuleName = this.getModuleName();
        result = result * PRIME + (thisModuleName == null ? 43 : thisModuleName.hashCode());
        return result;
    }
}
