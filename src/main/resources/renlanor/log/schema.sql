create table access_log (
	tenant varchar(50),
	log_id varchar(100),
	access_time timestamp,
	response_time timestamp,
	username varchar(100),
	usr_cls varchar(50),
	comp_cd varchar(50),
	controller_class varchar(300),
	method_name varchar(100),
	menu_code varchar(100),
	remote_address varchar(100),
	remote_host varchar(100),
	log_file_path varchar(300)
);

create table attachment_log (
	tenant varchar(50),
	log_id varchar(100),
	access_time timestamp,
	response_time timestamp,
	username varchar(100),
	usr_cls varchar(50),
	comp_cd varchar(50),
	controller_class varchar(300),
	method_name varchar(100),
	menu_code varchar(100),
	remote_address varchar(100),
	remote_host varchar(100),
	log_file_path varchar(300),
	att_cd varchar(1000),
	att_nm varchar(300)
);

create table export_log (
	tenant varchar(50),
	log_id varchar(100),
	access_time timestamp,
	response_time timestamp,
	username varchar(100),
	usr_cls varchar(50),
	comp_cd varchar(50),
	controller_class varchar(300),
	method_name varchar(100),
	menu_code varchar(100),
	remote_address varchar(100),
	remote_host varchar(100),
	log_file_path varchar(300),
	requested_param varchar(4000),
	file_nm varchar(300)
);
