package com.sensorsdata.platform.common.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A row of the metadata table "project" (schema: sql/project.sql); a property maps to the column of
 * its snake_case name.
 */
@Getter
@Setter
@Table("project")
public class ProjectBean {
  @Id private Integer id;
  private String name;
  private String cname;
  private Date createTime;
  private Date deleteTime;
  /** A {@link ProjectStatus} id. */
  private Integer status;
  private String superToken;
  private String normalToken;
  private Boolean isCsm;
  private Boolean isAutoCreate;
  private Boolean isUsingOldSignup;
  private Boolean schemaLimited;

  public enum ProjectStatus {
    NORMAL(1),
    DELETED(2);

    private final int id;

    ProjectStatus(int id) {
      this.id = id;
    }

    public int id() {
      return id;
    }
  }
}
