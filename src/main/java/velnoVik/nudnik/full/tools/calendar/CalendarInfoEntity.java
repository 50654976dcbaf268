/*
 * Holds one calendar's numeric id and display name for persistence through CalendarInfoDao. That
 * DAO builds blank instances with the no-argument constructor, while the two-argument constructor
 * fills both fields at once.
 */
package velnoVik.nudnik.full.tools.calendar;

import velnoVik.nudnik.full.persistence.VelnoVikDaoField;
import velnoVik.nudnik.full.persistence.DaoEntity;

/**
 * wrapper for calendars info object
 */
public class CalendarInfoEntity extends DaoEntity
{

	/**
	 * Fields marked with VelnoVikDaoField are the ones the DAO stores.
	 */
	@VelnoVikDaoField
	public Integer calId;

	@VelnoVikDaoField
	public String displayName;

	public CalendarInfoEntity()
	{
	}

	public CalendarInfoEntity(Integer aCalId, String aDisplayName)
	{
		calId = aCalId;
		displayName = aDisplayName;
	}

	public void setCalId(Integer calID)
	{
		this.calId = calID;
	}

	public Integer getCalId()
	{
		return calId;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

}
