/*
 * Describes a predefined table column. Implementations supply the raw name, view column, data type
 * and indexes, and the defaults derive the "$"-prefixed property name, a fallback view column and
 * a metadata PropertyBean from them.
 */
package com.sensorsdata.platform.common.specialfield;

import com.sensorsdata.platform.common.DataType;
import com.sensorsdata.platform.common.TableType;
import com.sensorsdata.platform.common.model.PropertyBean;

public interface SpecialField {
    int getTypeIndex();

    int getFieldIndex();

    String getName();

    String getViewColumnName();

    default String id() {
        return getName();
    }

    default String propertyName() {
        return "$" + getName();
    }

    default String viewColumnName() {
        // A null view column means the column is stored under its own name.
        return getViewColumnName() == null ? getName() : getViewColumnName();
    }

    DataType getDataType();

    PropertyBean asProperty(int projectId);

    /**
     * Builds a bean flagged as special, not in use, neither dimension nor measure and without a
     * dictionary. The SQL name and display name both take the raw name, the property name takes
     * the "$" form, and both the project id and the id receive projectId.
     */
    default PropertyBean asProperty(int projectId, TableType type) {
        PropertyBean bean = new PropertyBean();
        bean.setInUse(false);
        bean.setName(propertyName());
        bean.setSqlName(getName());
        bean.setCname(getName());
        bean.setDimension(false);
        bean.setMeasure(false);
        bean.setDataType(getDataType().getIndex());
        bean.setViewColumnName(viewColumnName());
        bean.setHasDict(false);
        bean.setTableType(type.id());
        bean.setProjectId(projectId);
        bean.setId(projectId);
        bean.setSpecial(true);
        return bean;
    }
}
