package velnoVik.nudnik.full.tools.calendar;

import velnoVik.nudnik.full.persistence.AbstractDao;
import velnoVik.nudnik.full.persistence.exceptions.DBException;

import java.util.ArrayList;

public class CalendarEventDao extends AbstractDao<CalendarEventEntity>
{

	public CalendarEventDao()
	{
		super(CalendarEventEntity.class);
	}

	@Override
	protected CalendarEventEntity getNewInstance()
	{
		return new CalendarEventEntity();
	}

	@Override
	public void persistEntity(CalendarEventEntity entity) throws DBException
	{
		// A null id means the entity was never stored: it is inserted and takes the generated row
		// id, narrowed to int.
		if (entity.getId() == null)
		{
			Long id = insertInto(entity);
			entity.setId(id.intValue());
		}
		else
		{
			// With an id but no matching row, nothing is written; CalendarInfoDao inserts in that
			// case.
			if (isEntityAlreadyExists(entity))
			{
				updateEntity(entity);
			}
		}
	}

	/**
	 * query DB, get list of CalendarEventEntity entities<br>
	 * looks for an existance of an entity based on event ID (re-scheduled events will not be taken) and reminder time (alarm start time)
	 * 
	 * @param calEntity - event to look for in db
	 * @return list of CalendarEventEntity entities
	 * 
	 * @throws DBException
	 */
	public ArrayList<CalendarEventEntity> getRemindersInDB(CalendarEventEntity calEntity) throws DBException
	{
		// Both eventID and alarmStartTime must match, so a row whose alarmStartTime has since
		// changed is not found. The values are placed directly into the where clause.
		return queryList(FIELDS, "eventID = " + calEntity.getEventID() + " AND alarmStartTime = " + calEntity.getAlarmStartTime(), null, null, null, null, null);
	}

}
