-- The table behind PropertiesUtil and PropertiesDao. Their SQL quotes names with double quotes,
-- so their connections run with sql_mode=ANSI_QUOTES.
create table if not exists properties (
  `key` varchar(255) collate utf8mb4_bin not null primary key,
  `value` text
) default charset=utf8mb4;
