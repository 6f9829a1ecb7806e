CREATE TABLE IF NOT EXISTS t_mds_fcdata (fid BIGINT PRIMARY KEY, ffcvrnnum BIGINT, fbillno VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_mds_fcdatadtlent (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fmaterialid BIGINT,
  fcycletyped VARCHAR(20), fdatenode TIMESTAMP, ffcqty DECIMAL(23,10), fprodorg BIGINT, fbaseunitid BIGINT, fplangp BIGINT,
  fqtysrc VARCHAR(50), fwriteoffnum DECIMAL(23,10), fremark VARCHAR(255), fnowqty DECIMAL(23,10));
CREATE TABLE IF NOT EXISTS t_mds_fcdatats (fid BIGINT PRIMARY KEY, ffcvrnnum BIGINT);
CREATE TABLE IF NOT EXISTS t_mds_fcdatatsentry (fid BIGINT, fid2 BIGINT, fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT);
CREATE TABLE IF NOT EXISTS t_mds_dateentry (fid BIGINT, fentryid BIGINT PRIMARY KEY);
