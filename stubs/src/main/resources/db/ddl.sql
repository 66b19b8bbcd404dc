-- Stand-in tables of the host and integration platforms (data sources, database links, PBC flows)
CREATE TABLE IF NOT EXISTS t_isc_data_source (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR,
  fname VARCHAR,
  fconnection_type VARCHAR,
  fdblink BIGINT
);

CREATE TABLE IF NOT EXISTS t_isc_database_link (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR,
  fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_pbc_flow_def (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR,
  fname VARCHAR,
  fcomment VARCHAR
);

CREATE TABLE IF NOT EXISTS t_pbc_flow_inst (
  fid BIGINT PRIMARY KEY,
  fflowdefid BIGINT,
  finput VARCHAR,
  fcreatetime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
