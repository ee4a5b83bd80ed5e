/*
 * Builds the JDBC setup the Spring Data repositories use. It makes a data source from the jdbc
 * settings, and a named-parameter template and a transaction manager on that same data source. It
 * also makes a mapping context that leaves identifiers unquoted.
 */
package com.sensorsdata.platform.common.db;

import com.sensorsdata.platform.common.ConfigManager;

import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jdbc.core.convert.JdbcCustomConversions;
import org.springframework.data.jdbc.core.mapping.JdbcMappingContext;
import org.springframework.data.jdbc.repository.config.AbstractJdbcConfiguration;
import org.springframework.data.jdbc.repository.config.EnableJdbcRepositories;
import org.springframework.data.relational.core.mapping.NamingStrategy;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Spring Data JDBC over the metadata database named by the jdbc_* settings of ConfigManager, with
 * the repositories under com.sensorsdata.platform. Table and column names are written unquoted, as
 * the schema declares them.
 */
@Configuration
@EnableJdbcRepositories("com.sensorsdata.platform")
public class CustomJdbcConfiguration extends AbstractJdbcConfiguration {

  @Bean
  public DataSource dataSource(ConfigManager configManager) {
    // DriverManagerDataSource opens a fresh connection for each getConnection call and keeps no
    // pool.
    return new DriverManagerDataSource(configManager.getJdbcUrl(), configManager.getJdbcUser(),
        configManager.getJdbcPassword());
  }

  @Bean
  public NamedParameterJdbcOperations namedParameterJdbcOperations(DataSource dataSource) {
    // Takes the same DataSource bean, so repository queries and custom fragments such as
    // BaseCustomizedRepository, which autowires this bean, go to one database.
    return new NamedParameterJdbcTemplate(dataSource);
  }

  @Bean
  public PlatformTransactionManager transactionManager(DataSource dataSource) {
    // Binds transactions to this same data source, so work in a transaction uses the connection
    // the template would use.
    return new DataSourceTransactionManager(dataSource);
  }

  @Bean
  @Override
  public JdbcMappingContext jdbcMappingContext(Optional<NamingStrategy> namingStrategy,
      JdbcCustomConversions customConversions) {
    JdbcMappingContext mappingContext = super.jdbcMappingContext(namingStrategy, customConversions);
    // Forced quoting would wrap every table and column name in the dialect's quote marks, which
    // makes names case-sensitive on databases that honour quoting.
    mappingContext.setForceQuote(false);
    return mappingContext;
  }
}
