package bxm.deferred.db.vender;

/**
 * Database products whose SQL forms the module carries. MariaDB runs the MYSQL forms.
 */
public enum DatabaseType {
	/**
	 * Two constants only. There is no separate MariaDB value, so MariaDB is handled as MYSQL.
	 */
	ORACLE, MYSQL
}
