-- The metadata table of ProjectBean / ProjectRepository. status: 1 normal, 2 deleted.
CREATE TABLE IF NOT EXISTS project (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL UNIQUE,
  cname VARCHAR(255),
  create_time TIMESTAMP,
  delete_time TIMESTAMP,
  status INT NOT NULL,
  super_token VARCHAR(255),
  normal_token VARCHAR(255),
  is_csm BOOLEAN,
  is_auto_create BOOLEAN,
  is_using_old_signup BOOLEAN,
  schema_limited BOOLEAN
);
