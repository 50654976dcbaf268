/*
 * Persists CalendarInfoEntity rows through AbstractDao. An entity with no id, or whose id is not
 * found, is inserted and gets the new row id; an existing one is updated.
 */
package velnoVik.nudnik.full.tools.calendar;

import velnoVik.nudnik.full.persistence.AbstractDao;
import velnoVik.nudnik.full.persistence.exceptions.DBException;

public class CalendarInfoDao extends AbstractDao<CalendarInfoEntity>
{

	public CalendarInfoDao()
	{
		super(CalendarInfoEntity.class);
	}

	@Override
	protected CalendarInfoEntity getNewInstance()
	{
		return new CalendarInfoEntity();
	}

	@Override
	public void persistEntity(CalendarInfoEntity entity) throws DBException
	{
		if (entity.getId() == null)
		{
			Long id = insertInto(entity);
			entity.setId(id.intValue());
		}
		else
		{
			if (isEntityAlreadyExists(entity))
			{
				updateEntity(entity);
			}
			else 
			{
				// The stale id is overwritten by the id the insert generates.
				Long id = insertInto(entity);
				entity.setId(id.intValue());				
			}
		}

	}
}
