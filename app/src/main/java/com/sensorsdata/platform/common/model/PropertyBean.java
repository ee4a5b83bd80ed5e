package com.sensorsdata.platform.common.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Metadata of one property (a column of the event, user or item table) of a project.
 */
@Getter
@Setter
public class PropertyBean {
  private int id;
  private int projectId;
  private int tableType;
  private String name;
  private String sqlName;
  private String cname;
  private String viewColumnName;
  /** A DataType index. */
  private int dataType;
  private boolean inUse;
  private boolean dimension;
  private boolean measure;
  private boolean hasDict;
  private boolean special;
}
