/*
 * Gives the project table a Spring Data JDBC repository. CrudRepository supplies save, findById
 * and findAll keyed by an Integer id, and ProjectCustomizedRepository adds the partial update. The
 * annotated SQL methods below cover lookups by name and status, a bulk delete and a full-row
 * update. Single-row lookups return Optional, so each caller decides how to handle a miss.
 */
package com.sensorsdata.platform.core.repository;

import com.sensorsdata.platform.common.model.ProjectBean;
import com.sensorsdata.platform.core.repository.customized.ProjectCustomizedRepository;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jdbc.repository.query.Modifying;
import org.springframework.data.jdbc.repository.query.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectRepository
    extends CrudRepository<ProjectBean, Integer>, ProjectCustomizedRepository {

  @Query("SELECT * FROM project WHERE name = :projectName")
  Optional<ProjectBean> findProjectByName(@Param("projectName") String projectName);

  @Query("SELECT * FROM project WHERE status = :status")
  List<ProjectBean> findProjectByStatus(@Param("status") Integer status);

  @Query("SELECT * FROM project WHERE name = :projectName and status = :status")
  Optional<ProjectBean> findProjectByNameAndStatus(
      @Param("projectName") String projectName, @Param("status") Integer status);

  /**
   * Removes every project row whose name differs from the argument and returns the deleted row
   * count; under SQL comparison rules, rows with a NULL name are kept too.
   */
  @Modifying
  @Query("DELETE FROM project WHERE name != :projectName")
  int deleteProjectExceptName(@Param("projectName") String projectName);

  /**
   * Overwrites each listed column with its argument, so a null argument stores NULL; columns
   * outside the SET list, such as create_time, keep their stored values.
   */
  @Modifying
  @Query(
      "UPDATE project SET name = :name, cname = :cname, delete_time = :delete_time, status = :status,"
          + " super_token = :super_token, normal_token = :normal_token, is_csm = :is_csm,"
          + " is_using_old_signup = :is_using_old_signup, schema_limited = :schema_limited"
          + " WHERE id = :id")
  void updateAllColumn(
      @Param("id") long id,
      @Param("name") String name,
      @Param("cname") String cname,
      @Param("delete_time") Date deleteTime,
      @Param("status") int status,
      @Param("super_token") String superToken,
      @Param("normal_token") String normalToken,
      @Param("is_csm") Boolean isCsm,
      @Param("is_using_old_signup") Boolean isUsingOldSignup,
      @Param("schema_limited") Boolean schemaLimited);
}
