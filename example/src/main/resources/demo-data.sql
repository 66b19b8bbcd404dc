-- Demo data of the example: a data source, an SDK event, and a published subscription with one
-- filter condition (amount > 100) and one pbc target.
INSERT INTO t_isc_database_link (fid, fnumber, fname) VALUES (1001, 'DEMO_LINK', 'Demo link');
INSERT INTO t_isc_data_source (fid, fnumber, fname, fconnection_type, fdblink)
  VALUES (2001, 'DEMO_DS', 'Demo data source', 'self', 1001);
INSERT INTO t_kem_event (fid, fnumber, fname, fenable, feventtype, feventuuid)
  VALUES (3001, 'DEMO_ORDER_SAVED', 'Order saved', '1', '1', 'demo-order-saved');
INSERT INTO t_kem_event_data (fentryid, fid, fpid, fparatype, fparaname, fismultivalue)
  VALUES (3101, 3001, 0, 'string', 'orderNo', '0');
INSERT INTO t_kem_event_data (fentryid, fid, fpid, fparatype, fparaname, fismultivalue)
  VALUES (3102, 3001, 0, 'decimal', 'amount', '0');
INSERT INTO t_kem_actiontype (fid, fnumber, fname) VALUES (4001, 'pbc', 'PBC flow');
INSERT INTO t_pbc_flow_def (fid, fnumber, fname, fcomment) VALUES (5001, 'DEMO_FLOW', 'Approve large order', '');
INSERT INTO t_kem_sub (fid, fnumber, fname, fstatus, fenable, feventid, feventdatasourceid, fsrcsubtype,
                       ffounderid, fversion, fretry)
  VALUES (6001, 'DEMO_SUB', 'Large orders', 'B', '1', 3001, 2001, '1', 0, 1, '0');
INSERT INTO t_kem_sub_cond (fentryid, fid, fleftbracket, fparaname, fcondtype, fparavalue, frightbracket, fandor)
  VALUES (6101, 6001, '', 'amount', 'gt', '100', '', '0');
INSERT INTO t_kem_sub_target (fentryid, fid, factiontype, factionname, factionconfig_tag)
  VALUES (6201, 6001, 4001, 'Start approval', '{"targetType":"pbc","pbc_flow":"5001"}');
