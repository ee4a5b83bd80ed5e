/*
 * Declares the partial project update that ProjectRepository inherits, with a nested
 * implementation that hands the bean to a BaseCustomizedRepository helper.
 */
package com.sensorsdata.platform.core.repository.customized;

import com.sensorsdata.platform.common.model.ProjectBean;
import com.sensorsdata.platform.common.repository.BaseCustomizedRepository;

public interface ProjectCustomizedRepository {
  int update(ProjectBean projectBean);

  class ProjectCustomizedRepositoryImpl extends BaseCustomizedRepository implements ProjectCustomizedRepository {
    @Override
    public int update(ProjectBean projectBean) {
      return updateEntityNotNullFieldsById(projectBean);
    }
  }
}
