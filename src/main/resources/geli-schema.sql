-- PostgreSQL; column names are the entity field names
create table if not exists gl_session (
	sessionId varchar(64) primary key,
	userId bigint not null,
	createAt timestamp
);
create table if not exists gl_user (
	userId bigint primary key,
	account varchar(100),
	name varchar(100)
);
create table if not exists gl_acl (
	aclId bigint primary key,
	userId bigint not null,
	roleId bigint not null,
	resourceId varchar(100) not null,
	unique (userId, roleId, resourceId)
);
create table if not exists gl_role_function (
	roleId bigint not null,
	functionId varchar(100) not null,
	primary key (roleId, functionId)
);
create table if not exists gl_log (
	logId bigint primary key,
	userId bigint not null,
	ip varchar(64),
	uri varchar(1000),
	query varchar(4000),
	logAt timestamp
);
create table if not exists gl_log_detail (
	logDetailId bigint primary key,
	logId bigint not null,
	type varchar(100),
	before text,
	after text
);
-- IdGeneratorByTable: the last id given for each table
create table if not exists gl_id (
	tableName varchar(100) primary key,
	nextId bigint not null
);
