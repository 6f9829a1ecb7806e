CREATE TABLE IF NOT EXISTS t_mds_fcdata (fid BIGINT PRIMARY KEY, ffcvrnnum BIGINT, fbillno VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_mds_fcdatadtlent (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fmaterialid BIGINT,
  fcycletyped VARCHAR(20), fdatenode TIMESTAMP, ffcqty DECIMAL(23,10), fprodorg BIGINT, fbaseunitid BIGINT, fplangp BIGINT,
  fqtysrc VARCHAR(50), fwriteoffnum DECIMAL(23,10), fremark VARCHAR(255), fnowqty DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS t_bd_material (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fstatus VARCHAR(10), fenable VARCHAR(10), fbaseunit BIGINT);
CREATE TABLE IF NOT EXISTS t_bd_measureunit (fid BIGINT PRIMARY KEY, fprecision INT, fprecisiontype VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_mds_fcdatats (fid BIGINT PRIMARY KEY, ffcvrnnum BIGINT);
CREATE TABLE IF NOT EXISTS t_mds_fcdatatsentry (fid BIGINT, fid2 BIGINT, fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT);
CREATE TABLE IF NOT EXISTS t_mds_dateentry (fid BIGINT, fentryid BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_mds_fnreport (fsetid BIGINT, fsetoffverid BIGINT, fmaterialid BIGINT, fexecqty DECIMAL(23,10),
  ffordate TIMESTAMP, fsetoffqty DECIMAL(23,10), fforecastqty DECIMAL(23,10));
