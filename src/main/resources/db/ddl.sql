-- Tables of the module (t_kem_*): only the columns that the code reads or writes

-- Events (entity kem_event) and their data fields (entry data_entry)
CREATE TABLE IF NOT EXISTS t_kem_event (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR,
  fname VARCHAR,
  fenable VARCHAR,
  feventtype VARCHAR,
  feventuuid VARCHAR
);

CREATE TABLE IF NOT EXISTS t_kem_event_data (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fpid BIGINT,
  fparatype VARCHAR,
  fparaname VARCHAR,
  fismultivalue VARCHAR,
  fdata_example VARCHAR
);

-- Subscriptions (entities kem_subscribe and kem_subscribe_src), conditions and targets
CREATE TABLE IF NOT EXISTS t_kem_sub (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR,
  fname VARCHAR,
  fstatus VARCHAR,
  fenable VARCHAR,
  feventid BIGINT DEFAULT 0,
  feventdatasourceid BIGINT DEFAULT 0,
  fsrcsubtype VARCHAR,
  fsrcsubid BIGINT,
  ffounderid BIGINT DEFAULT 0,
  fversion INT,
  fisvid VARCHAR,
  fdesc VARCHAR,
  fretry VARCHAR,
  ftriggertype VARCHAR,
  fperiod INT,
  ftriggerperiod VARCHAR,
  ftargetappname VARCHAR,
  fcreator BIGINT,
  fmatchscript VARCHAR,
  fmatchscript_tag VARCHAR
);

CREATE TABLE IF NOT EXISTS t_kem_sub_cond (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fleftbracket VARCHAR,
  fparaname VARCHAR,
  fcondtype VARCHAR,
  fparavalue VARCHAR,
  frightbracket VARCHAR,
  fandor VARCHAR
);

CREATE TABLE IF NOT EXISTS t_kem_sub_target (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  factiontype BIGINT,
  factionname VARCHAR,
  factionconfig_tag VARCHAR,
  faction_basetype VARCHAR,
  faction_basedata BIGINT
);

-- Action types (entity kem_actiontype)
CREATE TABLE IF NOT EXISTS t_kem_actiontype (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR,
  fname VARCHAR
);

-- Trigger log (entity kem_trigger_log)
CREATE TABLE IF NOT EXISTS t_kem_trigger_log (
  fid BIGINT PRIMARY KEY,
  fgroup BIGINT,
  feventtype VARCHAR,
  fevent BIGINT,
  fstatus VARCHAR,
  fcanretry VARCHAR,
  frepushcnt INT,
  fmessageid VARCHAR,
  frequestid VARCHAR,
  ftraceid VARCHAR,
  fdata VARCHAR,
  fdata_tag VARCHAR,
  ferror VARCHAR,
  ferror_tag VARCHAR,
  fext VARCHAR,
  fext_tag VARCHAR,
  fcreatetime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- Subscription instance log (entity kem_log_bill) and node log (entity kem_nodelog_bill)
CREATE TABLE IF NOT EXISTS t_kem_log (
  flogid BIGINT PRIMARY KEY,
  fcost BIGINT,
  fstatus VARCHAR,
  fsubid BIGINT,
  fsubnumber VARCHAR,
  fsubname VARCHAR,
  fdatasourceid BIGINT,
  fdatasourcenumber VARCHAR,
  feventid BIGINT,
  feventnumber VARCHAR,
  fsub_version INT,
  feventname VARCHAR,
  fmsgid BIGINT,
  fsrcsubtype VARCHAR,
  factionname VARCHAR,
  fusername VARCHAR,
  fopdate TIMESTAMP,
  frequestid VARCHAR,
  ftraceid VARCHAR,
  fcreatetime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_kem_nodelog (
  fnodelogid BIGINT PRIMARY KEY,
  flogid BIGINT,
  fnodetype VARCHAR,
  fcost BIGINT,
  fstatus VARCHAR,
  ferrorcode VARCHAR,
  fnodeid BIGINT,
  frequestid VARCHAR,
  ftraceid VARCHAR,
  finput_tag VARCHAR,
  foutput_tag VARCHAR,
  fmessage_tag VARCHAR,
  fmessage VARCHAR,
  fhostip VARCHAR,
  fusername VARCHAR,
  fopdesc VARCHAR,
  factiontypeid BIGINT,
  fopdate TIMESTAMP,
  fretrytype VARCHAR,
  fretryseq INT,
  fcreatetime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- Message queue and its workers
CREATE TABLE IF NOT EXISTS t_kem_queue (
  fid BIGINT PRIMARY KEY,
  ftype VARCHAR,
  fqueue VARCHAR,
  fdata VARCHAR,
  fstatus VARCHAR,
  fpriority INT,
  fscheduletime TIMESTAMP,
  fdeliverycount INT,
  fqueuetag VARCHAR,
  fsubid BIGINT,
  fsubinstanceid BIGINT,
  fcreatetime TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  fmodifytime TIMESTAMP,
  fstarttime TIMESTAMP,
  fdeliveryhost VARCHAR,
  fctx VARCHAR,
  ferrmsg VARCHAR,
  fremark VARCHAR,
  frequestid VARCHAR,
  ftraceid VARCHAR
);

CREATE TABLE IF NOT EXISTS t_kem_queue_worker (
  fid BIGINT PRIMARY KEY,
  fhost VARCHAR,
  factiveat TIMESTAMP
);

-- Statistics: per-minute rows, and their sums by ftype (1, 2, 7, 9, 10), ftime in ms
CREATE TABLE IF NOT EXISTS t_kem_statdata_min (
  fid BIGINT PRIMARY KEY,
  ftime BIGINT,
  fdsid BIGINT,
  fevtid BIGINT,
  fevttype INT,
  fevttriggercnt BIGINT,
  fevttriggersuccnt BIGINT,
  fevttriggerfailcnt BIGINT,
  fevtincnt BIGINT,
  fevtoutcnt BIGINT,
  fsubid BIGINT,
  fsubinstcnt BIGINT,
  fsubinstsuccnt BIGINT,
  fsubinstpartsuccnt BIGINT,
  fsubinstignorecnt BIGINT,
  fsubinstfailcnt BIGINT,
  fsubinsttotalcost BIGINT
);

CREATE TABLE IF NOT EXISTS t_kem_statdata_sum (
  ftime BIGINT,
  ftype INT,
  fdsid BIGINT,
  fevtid BIGINT,
  fevttype INT,
  fevttriggercnt BIGINT,
  fevttriggersuccnt BIGINT,
  fevttriggerfailcnt BIGINT,
  fevtincnt BIGINT,
  fevtoutcnt BIGINT,
  fsubid BIGINT,
  fsubinstcnt BIGINT,
  fsubinstsuccnt BIGINT,
  fsubinstpartsuccnt BIGINT,
  fsubinstignorecnt BIGINT,
  fsubinstfailcnt BIGINT,
  fsubinsttotalcost BIGINT
);
