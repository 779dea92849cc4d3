-- The client's settings, read by CASConf.initFromDB (configMethod=db)
CREATE TABLE wmf_param (
	param_key VARCHAR(64) NOT NULL PRIMARY KEY,
	param_value VARCHAR(255)
);

INSERT INTO wmf_param (param_key, param_value) VALUES
	('URL_CAS', 'http://localhost:8090'),
	('URL_LOGIN', 'http://localhost:8090/auth/login0.do'),
	('CAS_PUBLIC_PATH_PREFIX', '/public'),
	('CAS_EXCEPT_PATH_PREFIX', '/loginClient'),
	('CAS_ENCODING', '');
