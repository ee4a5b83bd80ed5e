package com.sensorsdata.platform.common.config;

import com.sensorsdata.platform.common.ProductType;

/**
 * 模块和产品信息
 *
 */
public class ModuleInfo {

    private ProductType product;
    private String moduleName;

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
            // Asking the other side lets a subclass that overrides canEqual refuse equality with a
            // plain ModuleInfo, so a.equals(b) and b.equals(a) agree.
            if (!other.canEqual(this)) {
                return false;
            } else {
                Object this$product = this.getProduct();
                Object other$product = other.getProduct();
                // A null field matches only another null.
                if (this$product == null) {
                    if (other$product != null) {
                        return false;
                    }
                } else if (!this$product.equals(other$product)) {
                    return false;
                }

                Object this$moduleName = this.getModuleName();
                Object other$moduleName = other.getModuleName();
                if (this$moduleName == null) {
                    if (other$moduleName != null) {
                        return false;
                    }
                } else if (!this$moduleName.equals(other$moduleName)) {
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
     * This uses the same fields as equals, so equal instances hash alike. Setters change those
     * fields, so do not modify an instance while it is a hash key.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $product = this.getProduct();
        // 43 stands in for null. With both fields null, the result is (1*59+43)*59+43 = 6061.
        result = result * PRIME + ($product == null ? 43 : $product.hashCode());
        Object $moduleName = this.getModuleName();
        result = result * PRIME + ($moduleName == null ? 43 : $moduleName.hashCode());
        return result;
    }
}
