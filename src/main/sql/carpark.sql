-- The two tables that the password reset tool reads and writes.
CREATE TABLE ck_carpark_local_config (
	id integer PRIMARY KEY,
	host_use integer
);

CREATE TABLE ck_carpark_user_sync (
	user_code varchar(64) PRIMARY KEY,
	password varchar(64)
);
