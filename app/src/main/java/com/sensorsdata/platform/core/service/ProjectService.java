/*
 * Wraps ProjectRepository for project lookups, creation, updates and soft deletion, turning empty
 * Optionals into null. A project counts as enabled when its status equals
 * ProjectBean.ProjectStatus.NORMAL. findAllEnabledProjects rewrites one fixed projectMetaCache key
 * that getAllProjectsFromCache reads, and name lookups are cached per name. Deletion keeps the
 * row, marking it DELETED and renaming it.
 */
package com.sensorsdata.platform.core.service;

import com.sensorsdata.platform.common.model.ProjectBean;
import com.sensorsdata.platform.core.repository.ProjectRepository;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.IterableUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
@CacheConfig(cacheNames = "projectMetaCache", cacheManager = "metaCacheManager")
public class ProjectService {

  @Autowired private ProjectRepository projectRepository;

  /**
   * Builds the renamed form used on deletion: for example, name "demo" with id 7 becomes
   * "._demo_.7", so the original name stops matching exact name lookups.
   */
  private String generateDeleteProjectName(ProjectBean projectBean) {
    return String.format("._%s_.%d", projectBean.getName(), projectBean.getId());
  }

  public ProjectBean findProjectByName(String projectName) {
    return projectRepository.findProjectByName(projectName).orElse(null);
  }

  public ProjectBean findProjectByNameAndStatus(String projectName, Integer status) {
    return projectRepository.findProjectByNameAndStatus(projectName, status).orElse(null);
  }

  public int deleteProjectExceptName(String projectName) {
    return projectRepository.deleteProjectExceptName(projectName);
  }

  public ProjectBean findProjectById(int projectId) {
    return projectRepository.findById(projectId).orElse(null);
  }

  public List<ProjectBean> findAllProjects() {
    return IterableUtils.toList(projectRepository.findAll());
  }

  public List<Integer> findAllProjectIdList() {
    return IterableUtils.toList(projectRepository.findAll())
        .stream()
        .map(ProjectBean::getId)
        .sorted()
        .collect(Collectors.toList());
  }

  public void updateProject(ProjectBean projectBean) {
    projectRepository.update(projectBean);
  }

  /**
   * Unlike updateProject, copies every column the SQL lists from the bean, so null fields on the
   * bean clear those columns.
   */
  public void updateAllColumn(ProjectBean projectBean) {
    projectRepository.updateAllColumn(projectBean.getId().intValue(),
        projectBean.getName(),
        projectBean.getCname(),
        projectBean.getDeleteTime(),
        projectBean.getStatus(),
        projectBean.getSuperToken(),
        projectBean.getNormalToken(),
        projectBean.getIsCsm(),
        projectBean.getIsUsingOldSignup(),
        projectBean.getSchemaLimited()
    );
  }

  @CachePut(key = "'#allProjectsList'")
  public List<ProjectBean> findAllEnabledProjects() {
    return findAllProjects()
        .stream()
        .filter(p -> p.getStatus() == ProjectBean.ProjectStatus.NORMAL.id())
        .collect(Collectors.toList());
  }

  public Set<Integer> findAllEnabledProjectIds() {
    return findAllEnabledProjects().stream().map(ProjectBean::getId).collect(Collectors.toSet());
  }

  /**
   * Mutates and saves the caller's bean. The id is cleared so that save inserts a new row, the
   * create time is set to now and the delete time is cleared. Null isCsm, schemaLimited and
   * isAutoCreate default to false, false and true.
   */
  public ProjectBean addProject(ProjectBean projectBean) {
    projectBean.setCreateTime(new Date());
    projectBean.setId(null);
    if (projectBean.getIsCsm() == null) {
      projectBean.setIsCsm(false);
    }
    if (projectBean.getIsAutoCreate() == null) {
      projectBean.setIsAutoCreate(true);
    }
    if (projectBean.getDeleteTime() != null) {
      projectBean.setDeleteTime(null);
    }
    if (projectBean.getSchemaLimited() == null) {
      projectBean.setSchemaLimited(false);
    }
    return projectRepository.save(projectBean);
  }

  public List<ProjectBean> findAllDisabledProjects() {
    return findAllProjects()
        .stream()
        .filter(p -> p.getStatus() != ProjectBean.ProjectStatus.NORMAL.id())
        .collect(Collectors.toList());
  }

  /**
   * Sends updateProject a fresh bean carrying only the id, DELETED status, the renamed name and
   * the current time; every other field is left null.
   */
  public void deleteProject(ProjectBean projectBean) {
    ProjectBean updateProjectBean = new ProjectBean();
    updateProjectBean.setId(projectBean.getId());
    updateProjectBean.setStatus(ProjectBean.ProjectStatus.DELETED.id());
    updateProjectBean.setName(generateDeleteProjectName(projectBean));
    updateProjectBean.setDeleteTime(new Date());
    updateProject(updateProjectBean);
  }

  @Cacheable(key = "'#allProjectsList'")
  public Collection<ProjectBean> getAllProjectsFromCache() {
    return findAllEnabledProjects();
  }

  /**
   * Cached per project name; the match ignores case, the first enabled project found wins, and the
   * result is null when none matches.
   */
  @Cacheable
  public ProjectBean getProjectByNameFromCache(String projectName) {
    return getAllProjectsFromCache().stream()
        .filter(p -> p.getName().equalsIgnoreCase(projectName))
        .findFirst()
        .orElse(null);
  }

  // Projects created less than a minute ago are reported as just created
  public ProjectStatus getProjectStatus(ProjectBean projectBean) {
    // Elapsed milliseconds since creation: a project created 30 s ago gives 30000 < 60000 and
    // CREATED, while exactly 60000 falls through to AVAILABLE. Requires a non-null create time.
    if (System.currentTimeMillis() - projectBean.getCreateTime().getTime() < 60000) {
      return ProjectStatus.CREATED;
    }
    return ProjectStatus.AVAILABLE;
  }

  /**
   * Reported status, separate from ProjectBean.ProjectStatus; getProjectStatus returns only
   * CREATED or AVAILABLE.
   */
  public enum ProjectStatus {
    CREATED,
    PREPARED,
    AVAILABLE
  }
}
