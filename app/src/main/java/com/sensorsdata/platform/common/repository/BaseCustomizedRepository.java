package com.sensorsdata.platform.common.repository;

import java.util.StringJoiner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mapping.PersistentPropertyAccessor;
import org.springframework.data.relational.core.mapping.RelationalMappingContext;
import org.springframework.data.relational.core.mapping.RelationalPersistentEntity;
import org.springframework.data.relational.core.mapping.RelationalPersistentProperty;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * Base of the custom repository fragments (the *Impl classes Spring Data joins to a repository).
 */
public class BaseCustomizedRepository {
  @Autowired private NamedParameterJdbcOperations jdbcOperations;
  @Autowired private RelationalMappingContext mappingContext;

  /**
   * Writes the entity's non-null columns, the id aside, in one UPDATE of the row with its id, and
   * returns the updated row count; columns whose value is null are left as they are.
   */
  public <T> int updateEntityNotNullFieldsById(T entity) {
    RelationalPersistentEntity<?> persistentEntity =
        mappingContext.getRequiredPersistentEntity(entity.getClass());
    PersistentPropertyAccessor<T> accessor = persistentEntity.getPropertyAccessor(entity);
    MapSqlParameterSource parameters = new MapSqlParameterSource();
    StringJoiner columns = new StringJoiner(", ");
    for (RelationalPersistentProperty property : persistentEntity) {
      Object value = accessor.getProperty(property);
      if (!property.isIdProperty() && value != null) {
        String column = property.getColumnName().getReference();
        columns.add(column + " = :" + column);
        parameters.addValue(column, value);
      }
    }
    RelationalPersistentProperty idProperty = persistentEntity.getRequiredIdProperty();
    String idColumn = idProperty.getColumnName().getReference();
    parameters.addValue(idColumn, accessor.getProperty(idProperty));
    return jdbcOperations.update("UPDATE " + persistentEntity.getTableName().getReference()
        + " SET " + columns + " WHERE " + idColumn + " = :" + idColumn, parameters);
  }
}
