package velnoVik.nudnik.full.persistence;

/**
 * Static cosntant required to instanciate the DB.
 *
 */
public class DbConst {
	public static final String DB_NAME = "SGMOBILE_ANDROID";
	/**
	 * This column becomes the autoincrement primary key and is skipped on insert and update.
	 */
	public static final String ID_FIELD  = "id";
	
	public static final int DB_VERSION = 1;
	
}
