-- balance model: balances per org, account and currency of each balance type, valid from
-- fstartdate until fenddate (exclusive), tables of the entities cas_balancemodel_cash/_journal/_state
create table if not exists t_cas_balancemodel_cash (fid bigint primary key, forg bigint, faccount bigint, fcurrency bigint,
  fstartdate timestamp, fenddate timestamp, fmonthstart decimal(23,10), fmonthbalance decimal(23,10),
  fpayamount decimal(23,10), frevenueamount decimal(23,10), fstroke bigint, fyear bigint, fmonth bigint, freset char(1));
create table if not exists t_cas_balancemodel_journal (fid bigint primary key, forg bigint, faccount bigint, fcurrency bigint,
  fstartdate timestamp, fenddate timestamp, fmonthstart decimal(23,10), fmonthbalance decimal(23,10),
  fpayamount decimal(23,10), frevenueamount decimal(23,10), fstroke bigint, fyear bigint, fmonth bigint, freset char(1));
create table if not exists t_cas_balancemodel_state (fid bigint primary key, forg bigint, faccount bigint, fcurrency bigint,
  fstartdate timestamp, fenddate timestamp, fmonthstart decimal(23,10), fmonthbalance decimal(23,10),
  fpayamount decimal(23,10), frevenueamount decimal(23,10), fstroke bigint, fyear bigint, fmonth bigint, freset char(1));
-- balance change log: a bill's movement (fformtype BILL) or an opening balance (INIT_STATE, RESET),
-- fstatus 0 waits to be folded into the balances, 1 is done
create table if not exists t_cas_balancemodel_log (fid bigint primary key, fbalancetype varchar(1), fformtype varchar(20),
  fbilltype varchar(50), fbillid bigint, fentryid bigint, fbillno varchar(100), forgid bigint, facctid bigint, fcurrencyid bigint,
  fdebitamount decimal(23,10), fcreditamount decimal(23,10), fbookdate timestamp, fperiod bigint, foperatetype varchar(10),
  fstatus char(1));
