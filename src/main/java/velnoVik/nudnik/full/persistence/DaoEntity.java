package velnoVik.nudnik.full.persistence;

/**
 * Base of every entity that an AbstractDao persists. Its id is the column named
 * DbConst.ID_FIELD, which createTable makes the autoincrement primary key; null until the entity
 * is stored.
 */
public abstract class DaoEntity {

	@VelnoVikDaoField
	public Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

}
