/*
 * Stores and queries a scheduling app's tasks, categories and per-day repeat exceptions in one
 * SQLite database. The constructor first makes sure the database file exists and opens it
 * read-write. It then adds missing task columns and runs version-based migrations. Planned tasks
 * have isPlanned equal to -1, while actual entries hold a non-negative isPlanned that copy code
 * fills with the planned parent's id. getTasksByDays expands repeating planned tasks into per-day
 * buckets by joining the tasks table with a generated table of day rows, then drops days that have
 * a stored repeat exception. The copy and move helpers recompute dates and write through
 * addOrUpdateEvent.
 */
package com.jalreza.android.schedule.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;

import com.jalreza.android.schedule.Constants;
import com.jalreza.android.schedulelib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Holds one open SQLiteDatabase per instance; all instances share the static lockObject for
 * opening, querying and schema checks.
 */
public class DbWork {

    /**
     * Fixed directory string; the constructor builds its own paths from the running package name
     * instead of reading this constant.
     */
    public static final String DB_PATH = "/data/data/com.jalreza.android.plannergoogle/databases/";
    public static final String DB_NAME = "time_management";
    /**
     * Table names are concatenated straight into SQL text; the planned-task query in
     * getTasksByDays also spells the tasks table name literally, so a rename must change that
     * string as well.
     */
    public static final String  TABLE_TASKS = "tasks_table2";
    public static final String  TABLE_CATEGORIES = "available_tasks_table";
    public static final String  TABLE_GOOGLE_QUEUE = "google_queue_table2";
    public static final String  TABLE_REPEAT_EXCEPTIONS = "repeat_exceptions";

    Context context;
	protected SQLiteDatabase db = null;
    /**
     * Result of DataBaseHelper.createDataBase, read back through isDBWasPresent to decide whether
     * fixDbUpdates seeds categories or treats the file as an upgrade.
     */
    boolean bDBWasPresent;

    /**
     * Static, so it serializes openDatabase, queries, DDL and the schema checks across every
     * DbWork instance in the process, not just within one.
     */
    private static Object lockObject = new Object();
    private final int MIN_DB_VERSION = 7;

	/**
	 * Order matters: the file must exist before openDatabase, and both schema passes need an open
	 * handle. Any failure in the first two steps is rethrown as a plain Exception whose message
	 * says which step failed; the original cause is dropped after printing.
	 */
	public DbWork(Context acontext) throws Exception{
		context = acontext;
        DataBaseHelper myDbHelper = new DataBaseHelper(context,String.format("/data/data/%s/databases/", context.getPackageName()),DB_NAME );
		try {
            // The returned flag is kept as bDBWasPresent and later steers fixDbUpdates between
            // seeding a new database and upgrading an existing one.
            bDBWasPresent = myDbHelper.createDataBase();
        }
        catch (Exception e) {
            throw new Exception("Unable to create database");
        }
         
        try {
            synchronized (lockObject){
                // The path is the same package-based directory handed to DataBaseHelper plus
                // DB_NAME, so it opens the file that helper just ensured.
                db = SQLiteDatabase.openDatabase(String.format("/data/data/%s/databases/%s", context.getPackageName(),DB_NAME), null, SQLiteDatabase.OPEN_READWRITE);
            }
		}
        catch (Exception sqle) {
            sqle.printStackTrace();
            throw new Exception("Unable to open database");
        }

        // Adds active_from and active_to if needed; the repeat matching in getTasksByDays reads
        // both columns, so they must exist before any planned query runs.
        checkTablesColumn();

        fixDbUpdates();
	}

    /**
     * Probes for the active_from/active_to columns and adds them when the probe does not succeed.
     * The probe counts as a success only when a row comes back. On an empty table, the ALTERs are
     * therefore attempted even if the columns exist, and the resulting duplicate-column error is
     * caught and printed.
     */
    private void checkTablesColumn(){

        synchronized (lockObject){
            if (db != null) {
                boolean success = false;

                Cursor c = null;

                try{
                    // Selecting the two columns by name makes rawQuery fail while preparing if
                    // either column is absent, which lands in the catch below.
                    c = executeQuery("select active_from, active_to from " + " " + TABLE_TASKS + " " + " LIMIT 1");
                    if(c!=null){
                        // A cursor with zero rows leaves success false, so an empty but already
                        // migrated table still reaches the ALTER branch.
                        if (c.moveToNext()){
                            int count = c.getCount();
                            if (count >0)
                                success = true;
                        };
                    }
                }
                catch(Exception  e) {
                    success = false;
                }finally{
                    if (c!=null)
                        c.close();
                }

                if(!success){
                    try{
                        // DEFAULT -1 matches the query convention that active_from or active_to
                        // below zero means unset. For active_from, that makes startDate the first
                        // day; for active_to, it means no end date.
                        final String ALTER_TBL = "ALTER TABLE "+ TABLE_TASKS + " ADD active_from LARGEINT DEFAULT -1;";
                        db.execSQL(ALTER_TBL);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    // Kept in its own try so that a failure adding active_from, for example
                    // because it already exists, does not stop active_to from being added.
                    try{
                        final String ALTER_TBL = "ALTER TABLE "+ TABLE_TASKS + " ADD active_to LARGEINT DEFAULT -1;";
                        db.execSQL(ALTER_TBL);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }


            }
        }
    }

	public boolean isDBWasPresent(){
		return bDBWasPresent;
	}
	
	/**
	 * Closes under the shared lock. Afterwards the executeQuery/executeDDL helpers see a closed
	 * handle and return null or do nothing, while methods that call db directly need the handle
	 * open.
	 */
	public void closeDB(){
        synchronized (lockObject){
            db.close();
        }
	}
	
	/**
	 * True only when a handle exists and neither this thread nor another thread holds its database
	 * lock.
	 */
	public boolean isDBUnlocked(){
		return ((db!=null) && !db.isDbLockedByCurrentThread() && !db.isDbLockedByOtherThreads() );
	}
	
	/**
	 * Runs a statement without results. It is silently skipped when the handle is null or closed,
	 * and any SQL error is printed and swallowed, so callers cannot tell that it failed.
	 */
	public void executeDDL (String statement) {
        synchronized (lockObject){
            if(db != null && db.isOpen())
            {
          		try
              	{
          			db.execSQL(statement);
              	}
              	catch(Exception  e) {
              		e.printStackTrace();
             	}
            }
        }
	}	
	
	/**
	 * Same as the single-argument form but binds bindArgs positionally into the ? placeholders, so
	 * values such as a googleId need no quoting.
	 */
	public void executeDDL(String statement, Object[] bindArgs){    
        synchronized (lockObject)
        {
            if(db != null && db.isOpen())
            {
                try
                {
                    db.execSQL(statement,bindArgs);
                }
                catch(Exception  e) {
                    e.printStackTrace();
                }
            }
        }
	}
	
	/**
	 * Returns null when the handle is missing or closed; callers must null-check and close the
	 * cursor. The lock covers only creating the cursor, rows are read later outside it, and SQL
	 * errors from rawQuery propagate to the caller.
	 */
	public Cursor executeQuery(String query){	
        synchronized (lockObject)
        {
            Cursor c = null;
            if (db!=null && db.isOpen())
            {
                c = db.rawQuery(query, null);
            }
            return (c);
        }
	}
    /**
     * Same as executeQuery(String) but binds selectionArgs to the ? placeholders; the values are
     * bound as strings.
     */
    public Cursor executeQuery(String query, String[] selectionArgs)
    {
        synchronized (lockObject)
        {
            Cursor c = null;
            if (db!=null && db.isOpen())
            {
                c = db.rawQuery(query, selectionArgs);
            }
            return c;
        }
    }
    /**
     * The transaction helpers do not take lockObject. Callers must pair them on one thread as
     * begin, work, setTransactionSuccessful, then endTransaction in a finally block, as
     * deleteTasks does.
     */
    public void beginTransaction()
    {
        if(db != null && db.isOpen())
            db.beginTransaction();
    }

    public void setTransactionSuccessful(){
        if(db != null && db.isOpen())
            db.setTransactionSuccessful();
    }

    public void endTransaction(){
        if(db != null && db.isOpen())
            db.endTransaction();
    }
     
    
   /**
    * Saves an event and returns last_insert_rowid. First it looks for an existing row by googleId,
    * then by local id; the id lookup runs second, so it wins when both match. Column 0 of the
    * SELECT * row is taken as the row id and column 13 as its stored googleId, which ties this
    * method to the physical column order of the tasks table.
    */
   public int addOrUpdateEvent(CalendarEvent calendarEvent)
   {
       System.out.println("addOrUpdateEvent calendarEvent=" + calendarEvent);
       // Stays -1 when neither lookup finds a row, which selects the plain INSERT statement below.
       int updateID=-1;

       if (calendarEvent.getGoogleId()!=null && calendarEvent.getGoogleId().length() > 0)
       {
           Cursor c = getEventByGoogleID(calendarEvent.getGoogleId());
           if (c!=null){
               if(c.moveToNext()){
                   updateID = c.getInt(0);
               }
               c.close();
           }
       }
       // A negative id (such as -1 set by the copy helpers) skips this lookup, so new copies never
       // match an existing row by id.
       if (calendarEvent.getId()>=0){
           Cursor c = getEventByID(calendarEvent.getId());
           if (c!=null){
               if(c.moveToNext()){
                   updateID = c.getInt(0);
                   // When the caller's event has no googleId but the stored row has one, the
                   // stored value is carried over so the rewrite keeps the sync link.
                   if (calendarEvent.getGoogleId()==null && c.getString(13) != null )
                   {
                      calendarEvent.setGoogleId( c.getString(13));
                   }
               }
               c.close();
           }
       }

       System.out.println("addOrUpdateEvent updateID=" + updateID);

       int id = calendarEvent.getId();
       String q;
       // Both statements share the same column list and 21 placeholders; only the conflict
       // handling differs, so the bind code below serves both.
       if (updateID < 0)
       {
           q = "INSERT into " + TABLE_TASKS + " (isPlanned, categoryId, description, notes, startDate, endDate, creationDate, remindDate, startValid, endValid, remindValid, sortKey, googleId, repeat, repeatMask, parent , id, active_from, active_to, calendarId, calendarName) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
       }
       else
       {
           // INSERT OR REPLACE is used for an existing row: if inserting with that row's id
           // conflicts with a constraint, SQLite deletes the old row and inserts this one in its
           // place instead of failing.
           q = "INSERT OR REPLACE into " + TABLE_TASKS + " "+ " (isPlanned, categoryId, description, notes, startDate, endDate, creationDate, remindDate, startValid, endValid, remindValid, sortKey, googleId, repeat, repeatMask, parent , id, active_from, active_to, calendarId, calendarName) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
       }
       // Compiled on db directly rather than through the locked helpers, so the handle must be
       // open when this runs.
       SQLiteStatement stmt = db.compileStatement(q);

       stmt.bindLong(1, calendarEvent.getIsPlanned());
       stmt.bindLong(2, calendarEvent.getCategoryId());
       // Null description and notes are stored as empty strings rather than NULL.
       stmt.bindString(3, calendarEvent.getDescription()==null ? "" : calendarEvent.getDescription());
       stmt.bindString(4, calendarEvent.getNotes()==null ? "" : calendarEvent.getNotes());
       stmt.bindLong(5, calendarEvent.getStartDate());
       stmt.bindLong(6, calendarEvent.getEndDate());
       stmt.bindLong(7, calendarEvent.getCreationDate());
       stmt.bindLong(8, calendarEvent.getRemindDate());
       // The three validity flags are stored as 1 or 0; getTasksByDays reads them back through
       // CalendarEvent to decide whether a duration is meaningful.
       stmt.bindLong(9, calendarEvent.getStartValid() ? 1 :0);
       stmt.bindLong(10, calendarEvent.getEndValid() ? 1 : 0);
       stmt.bindLong(11, calendarEvent.getRemindValid() ? 1 : 0);
       stmt.bindDouble(12, calendarEvent.getSortKey());
       // An empty or null googleId is stored as NULL, so it never matches the googleId=? lookups
       // used by the other methods.
       if (calendarEvent.getGoogleId()!=null && calendarEvent.getGoogleId().length() > 0)
           stmt.bindString(13, calendarEvent.getGoogleId());
       else
           stmt.bindNull(13);
       stmt.bindLong(14, calendarEvent.getRepeat());
       stmt.bindLong(15, calendarEvent.getRepeatMask());
       // The parent column receives the event's interval. The repeat query treats parent below 2
       // as every occurrence and 2 or more as every Nth day, week, month or year.
       stmt.bindLong(16, calendarEvent.getInterval());
       // Position 17 (id) is first bound from the event's own id, with NULL when it is not
       // positive. When a matching row was found, the binding is then replaced by updateID, so a
       // rewrite targets the found row.
       if (id>0)
           stmt.bindLong(17, calendarEvent.getId());
       else
           stmt.bindNull(17);
       if (updateID>=0)
           stmt.bindLong(17, updateID);

       stmt.bindLong(18, calendarEvent.getActive_from());
       stmt.bindLong(19, calendarEvent.getActive_to());

       if (calendarEvent.getCalendarId() != null && calendarEvent.getCalendarId().length() > 0)
           stmt.bindString(20, calendarEvent.getCalendarId());
       else
           stmt.bindNull(20);

       if (calendarEvent.getCalendarName() != null && calendarEvent.getCalendarName().length() > 0)
           stmt.bindString(21, calendarEvent.getCalendarName());
       else
           stmt.bindNull(21);

       stmt.execute();
       stmt.close();
       // last_insert_rowid reports the rowid of the newest inserted row on this connection, and a
       // REPLACE counts as an insert, so updates also return the row's id. It stays -1 when
       // executeQuery returns null because the handle is closed.
       int last_id = -1;
       Cursor cursor = executeQuery ("SELECT last_insert_rowid();");
       if (cursor!=null){
          if (cursor.moveToFirst()){
              last_id = cursor.getInt(0);
          };
          cursor.close();
       }
       return last_id;
   }
    
    //----------------------------------------------------------------------------------
    public Cursor getAllEvents(){    	    	    	    	        
         // Every task row, planned and actual alike; the caller owns and must close the cursor.
         return executeQuery("SELECT * FROM " + TABLE_TASKS );
    }
//----------------------------------------------------------------------------------
    public Cursor getEventByGoogleID(String googleId){
        // The googleId is bound, not concatenated, so any text is matched literally.
        return executeQuery("SELECT * FROM " + TABLE_TASKS +
        " WHERE googleId=?", new String[] { googleId });
    }
//----------------------------------------------------------------------------------
    public Cursor getEventByID(int id){
        // The int is passed as a string argument, and SQLite's type affinity on the id column lets
        // it compare numerically.
        return executeQuery("SELECT * FROM " + TABLE_TASKS +
                " WHERE id=?", new String[] { id+"" });
    }

//----------------------------------------------------------------------------------
    public Cursor getTodayEvents(){    	    	    	    	        
    	// Builds local midnight today and local midnight tomorrow. Because BETWEEN is inclusive, a
    	// planned task starting exactly at the next midnight is also returned; for 10 March this
    	// covers 10 March 00:00 through 11 March 00:00.
    	GregorianCalendar gcal = new GregorianCalendar();
        gcal.set(Calendar.HOUR_OF_DAY,0);
        gcal.set(Calendar.MINUTE,0);
        gcal.set(Calendar.SECOND,0);
        gcal.set(Calendar.MILLISECOND,0);
    	Date startTime = gcal.getTime();
    	gcal.add(Calendar.DAY_OF_MONTH, 1);
    	Date endTime = gcal.getTime();
         return getEvents(startTime, endTime);
    }
    
//----------------------------------------------------------------------------------    
    public Cursor getEvents(Date startTime, Date endTime)
    {
        // Matches only planned rows by their stored startDate, so repeating tasks show only on
        // their original date here and are not expanded per day; the bounds are passed as
        // millisecond strings.
        return executeQuery("SELECT * FROM " + TABLE_TASKS + " WHERE isPlanned=-1 AND startDate BETWEEN ? AND ? order by startDate",
                new String[]{startTime.getTime() + "",endTime.getTime() + ""});
    }    

//----------------------------------------------------------------------------------    
	public ArrayList<CalendarEvent> getDayEvents(int year, int month, int day, boolean isPlanned){
        // The month is 0-based, as in GregorianCalendar, so 2 means March. The window runs from
        // local midnight of that day to the next midnight.
        GregorianCalendar gcal = new GregorianCalendar(year, month, day);
        gcal.set(Calendar.HOUR_OF_DAY,0);
        gcal.set(Calendar.MINUTE,0);
        gcal.set(Calendar.SECOND,0);
        Date startTime = gcal.getTime();
        gcal.add(Calendar.DAY_OF_MONTH, 1);
        Date endTime = gcal.getTime();

        ArrayList<CalendarEvent> list;
        if (isPlanned)
        {
            list = new ArrayList<CalendarEvent>();
            // A one-day window gives getTasksByDays a single bucket, so index 0 holds all of that
            // day's planned occurrences.
            list.addAll(getPlannedTasks(startTime, endTime)[0]);
        }
        else
        {
           // Actual entries are not expanded for repeats; they are matched only by startDate
           // inside the inclusive window.
           list = getActualEventsForTimePeriod(startTime, endTime);
        }
        return list;
    }

    /**
     * Same split as getDayEvents but for any range: the planned branch returns only bucket 0 (the
     * first day of the range), and the actual branch returns every actual row whose startDate lies
     * in the range.
     */
    public ArrayList<CalendarEvent> getEventsForStatistics(Date startTime, Date endTime, boolean planned)
    {
        ArrayList<CalendarEvent> list;
        if (planned)
        {
            list = new ArrayList<CalendarEvent>();
            list.addAll(getPlannedTasks(startTime, endTime)[0]);
        }
        else
        {
            list = getActualEventsForTimePeriod(startTime, endTime);
        }
        return list;
    }

    public Vector<CalendarEvent>[] getPlannedTasks(Date startTime, Date endTime) {
        // Planned tasks, including those without a reminder.
        return  getPlannedTasks(startTime,  endTime, false);
    }

    public Vector<CalendarEvent>[] getPlannedTasks(Date startTime, Date endTime, boolean onlyWithAlarms) {
        // Always asks for planned rows (bPlanned true); onlyWithAlarms adds a remindDate > 0
        // filter to the query.
        return   getTasksByDays(startTime,  endTime,  onlyWithAlarms, true);
    }

    /**
     * Returns one Vector per day from startTime, filled with planned occurrences of repeating
     * tasks (or actual entries when bPlanned is false). Each day's start is turned into a shifted
     * millisecond value: local wall-clock time written as if it were UTC. That way SQLite's
     * date(x/1000,'unixepoch') without 'localtime' yields the local date. For example, in UTC+2,
     * local midnight on 10 March is 9 March 22:00 UTC; adding the 2-hour offset gives 10 March
     * 00:00 UTC.
     */
    public Vector<CalendarEvent>[] getTasksByDays(Date startTime, Date endTime, boolean onlyWithAlarms, boolean bPlanned)
    {

        GregorianCalendar calStart = new GregorianCalendar(TimeZone.getDefault());
        calStart.setTime(startTime);

        GregorianCalendar calEnd = new GregorianCalendar(TimeZone.getDefault());
        calEnd.setTime(endTime);

        long start1March = 0;

        // Both ends get their own offset, so a range crossing a daylight-saving change still
        // differs by whole days.
        long endL = calEnd.getTimeInMillis() + calEnd.getTimeZone().getOffset(calEnd.getTimeInMillis());
        long startL = calStart.getTimeInMillis() + calStart.getTimeZone().getOffset(calStart.getTimeInMillis());

        // Integer division drops any partial day, and the result is at least 1. A week from Monday
        // 00:00 to the next Monday 00:00 gives 604800000 / 86400000 = 7 buckets.
        final int numDays = Math.max((int)((endL - startL) / ( 3600*24 * 1000)  ), 1);

        // Raw generic array creation, since Java cannot create a Vector<CalendarEvent>[] directly;
        // every slot is filled in the loop below.
        final Vector<CalendarEvent>[] allEvents = new Vector[numDays];

        final long[] dayEnds = new long[numDays];
        final long[] dayStarts = new long[numDays];

        int i;
        for (i=0; i<numDays; i++)
        {
            // Each bucket's start uses the offset valid on that day, so bucket i is local midnight
            // of day i in shifted form. These values are both joined into SQL and read back as
            // curDate.
            dayStarts[i] = calStart.getTimeInMillis() + calStart.getTimeZone().getOffset(calStart.getTimeInMillis());
            calStart.add(Calendar.DAY_OF_MONTH, 1);
            dayEnds[i]   = calStart.getTimeInMillis() + calEnd.getTimeZone().getOffset(calEnd.getTimeInMillis());
            allEvents[i] = new Vector<CalendarEvent>();
        }

        // When the end year is not a leap year, tasks on the 29th of February are shown on 1 March
        // instead. The Date constructor takes year - 1900 and a 0-based month, so month 2 is March
        // and detector is local midnight on 1 March of the end year.
        boolean bTrickWithLeap = !(calEnd.isLeapYear(calEnd.get(Calendar.YEAR)));

        if (bTrickWithLeap)
        {
            Date detector = new Date(calEnd.get(Calendar.YEAR) - 1900, 2, 1);
            // Applies only when that 1 March lies inside [startTime, endTime]. For a range from 20
            // February to 10 March 2021, it qualifies and start1March gets the shifted form of 1
            // March. That value equals the dayStarts entry for that day, which lets the SQL test
            // dates.datefield == start1March match exactly.
            if ( detector.compareTo(startTime) >= 0 && detector.compareTo(endTime) <= 0 ) {

                // calStart is reused here; its day-by-day iteration above is finished, so
                // overwriting it is harmless.
                calStart.setTime(detector);
                start1March = calStart.getTimeInMillis() + calStart.getTimeZone().getOffset(calStart.getTimeInMillis());
            }
            else
            {
                bTrickWithLeap = false;
            }
        }

        System.out.println("DBWORK num days: " + ((long)(endL - startL)  / (  24 * 3600* 1000)) + "  num hours: " + ((long)(endL - startL)  / (  3600* 1000)));

        // type receives each row's datenum below and doubles as the bucket index.
        int type, from = 0, to = numDays;


        // Splits the days into batches of at most 100 UNION terms per query, well under SQLite's
        // default limit on compound SELECT terms. 250 days become batches [0,100), [100,200) and
        // [200,250).
        for (; from < numDays; from = to, to = numDays)
        {
           if (to - from > 100)
               to = from + 100; //max number to union

            // Builds a derived table with one row per day, holding the shifted midnight as
            // datefield and the absolute day index as datenum. The first term gets an empty prefix
            // and later terms get UNION, giving text like " SELECT 1615334400000 as datefield, 0
            // as datenum UNION SELECT 1615420800000 as datefield, 1 as datenum".
            final StringBuilder datesTableParamBuilder = new StringBuilder();
            final Vector<Object> paramsVector = new Vector<Object>((to - from)*3);

            //fill dates table as parameter
            datesTableParamBuilder.append(" %s SELECT %d as datefield, %d as datenum");
            paramsVector.add(""); //start with nothing
            paramsVector.add(dayStarts[from]);
            paramsVector.add(from);

            for (i=from+1; i<to; i++)
            {
                datesTableParamBuilder.append(" %s SELECT %d as datefield, %d as datenum");
                paramsVector.add("UNION");
                paramsVector.add(dayStarts[i]);
                paramsVector.add(i);
            }

            // The day values are formatted into the SQL text rather than bound, which is why
            // params stays null for both query variants.
            final String request = String.format(datesTableParamBuilder.toString(), paramsVector.toArray());
            String datesTableParam = request;

            final String q;
            String[] params = null;

            // Planned matching by repeat code: 0 is a single occurrence on its local start date,
            // and 1 is daily. 7 is weekly on startDate's weekday, and 8 is weekdays selected by
            // repeatMask bit (1 << %w), with Sunday as bit 0; mask 62 means Monday to Friday. 30
            // is monthly on the same day of the month, 31 is monthly on the same weekday and week
            // of the month, and 32 is monthly on days whose bit (day - 1) is set in repeatMask.
            // 365 is yearly on the same month and day.
            if (bPlanned)
            {

                // For each code, parent below 2 matches every occurrence from active_from, or from
                // startDate when active_from is negative. Parent 2 or more requires active_from
                // and keeps every Nth day, week, month or year counted from it. A negative
                // active_to means no end. Duration is (endHour − startHour)·60 + endMinute −
                // startMinute in local time. For code 31, the week of the month is ceil(day/7), so
                // day 15 gives week 3 and day 14 gives week 2.
                q="SELECT *, ( (   (strftime('%H', datetime(endDate/1000, 'unixepoch', 'localtime')) * 60) -    (strftime('%H', datetime(startDate/1000, 'unixepoch', 'localtime')) * 60)   ) +   strftime('%M', datetime(endDate/1000, 'unixepoch', 'localtime')) -   strftime('%M', datetime(startDate/1000, 'unixepoch', 'localtime')) )  as 'Duration' " +
                        "FROM tasks_table2 as tasks INNER JOIN ("
                        + datesTableParam + ")  " +
                        "as dates WHERE isPlanned = -1 AND " + ( onlyWithAlarms ? " remindDate >0 AND " : "") + "( " +
                        "(repeat = 0 " +
                        " AND date(startDate/1000, 'unixepoch', 'localtime')=date(dates.datefield/1000, 'unixepoch')          " +
                        " )  OR  " +
                        "(repeat = 1 AND parent < 2 AND (" +
                        "(	(active_from>0 	AND date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch')		) OR " +
                        "	(active_from<0 	AND date(startDate/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') 		) ) AND " +
                        "(active_to<0 		OR date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') 		) " +
                        "))  OR " +
                        "(repeat = 1 AND parent >= 2 AND (" +
                        "(	(active_from>0 	AND (date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND " +
                        "(julianday(dates.datefield/1000, 'unixepoch') - julianday(active_from/1000, 'unixepoch', 'localtime')) % parent == 0)		) ) AND " +
                        "(active_to<0 		OR date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') 		) " +
                        "))  OR " +
                        "(repeat = 7 AND parent < 2 AND (" +
                        "(	(active_from>0 	AND 	date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND strftime('%w', datetime(startDate/1000, 'unixepoch', 'localtime'))=strftime('%w', datetime(dates.datefield/1000, 'unixepoch'))		) OR " +
                        "	(active_from<0 	AND 	date(startDate/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND strftime('%w', datetime(startDate/1000, 'unixepoch', 'localtime'))=strftime('%w', datetime(dates.datefield/1000, 'unixepoch')) 		) ) AND " +
                        "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND strftime('%w', datetime(startDate/1000, 'unixepoch', 'localtime'))=strftime('%w', datetime(dates.datefield/1000, 'unixepoch')) 		) " +
                        "))  OR " +
                        "(repeat = 7 AND parent >= 2 AND (" +
                        "(	(active_from>0 	AND (date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND strftime('%w', datetime(startDate/1000, 'unixepoch', 'localtime'))=strftime('%w', datetime(dates.datefield/1000, 'unixepoch')) AND " +
                        "(julianday(dates.datefield/1000, 'unixepoch') - julianday(active_from/1000, 'unixepoch', 'localtime')) / 7 % parent == 0)		) ) AND " +
                        "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND strftime('%w', datetime(startDate/1000, 'unixepoch', 'localtime'))=strftime('%w', datetime(dates.datefield/1000, 'unixepoch')) 		) " +
                        "))  OR " +
                        "(repeat = 8  AND parent < 2 AND (" +
                        "(	(active_from>0 	AND 	date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND ((1 << strftime('%w', datetime(dates.datefield/1000, 'unixepoch'))   & repeatMask) <> 0 )		) OR " +
                        "	(active_from<0 	AND 	date(startDate/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND ((1 << strftime('%w', datetime(dates.datefield/1000, 'unixepoch'))   & repeatMask) <> 0 ) 		) ) AND " +
                        "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND ((1 << strftime('%w', datetime(dates.datefield/1000, 'unixepoch'))   & repeatMask) <> 0 ) 		) " +
                        "))  OR " +
                        "(repeat = 8  AND parent >= 2 AND (" +
                        "(	(active_from>0 	AND 	(date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND ((1 << strftime('%w', datetime(dates.datefield/1000, 'unixepoch'))   & repeatMask) <> 0 ) AND " +
                        "(julianday(dates.datefield/1000, 'unixepoch') - julianday(active_from/1000, 'unixepoch', 'localtime')) / 7 % parent == 0)         		) ) AND " +
                        "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND ((1 << strftime('%w', datetime(dates.datefield/1000, 'unixepoch'))   & repeatMask) <> 0 ) 		) " +
                        "))  OR " +
                        "(repeat = 30 AND parent < 2 AND (" +
                        "(	(active_from>0 	AND 	date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND strftime('%d', datetime(startDate/1000, 'unixepoch', 'localtime'))=  strftime('%d', datetime(dates.datefield/1000, 'unixepoch'))		) OR " +
                        "	(active_from<0 	AND 	date(startDate/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND strftime('%d', datetime(startDate/1000, 'unixepoch', 'localtime'))=  strftime('%d', datetime(dates.datefield/1000, 'unixepoch')) 		) ) AND " +
                        "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND strftime('%d', datetime(startDate/1000, 'unixepoch', 'localtime'))=  strftime('%d', datetime(dates.datefield/1000, 'unixepoch')) 		) " +
                        "))  OR " +
                        "(repeat = 30 AND parent >= 2 AND (" +
                        "(	(active_from>0 	AND 	(date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND strftime('%d', datetime(startDate/1000, 'unixepoch', 'localtime'))=  strftime('%d', datetime(dates.datefield/1000, 'unixepoch')) AND	" +
                        "(((strftime('%m', dates.datefield/1000, 'unixepoch') + 12 * strftime('%Y', dates.datefield/1000, 'unixepoch')) - (strftime('%m', active_from/1000, 'unixepoch') + 12 * strftime('%Y', active_from/1000, 'unixepoch'))) % parent == 0)	)  ) ) AND " +
                        "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND strftime('%d', datetime(startDate/1000, 'unixepoch', 'localtime'))=  strftime('%d', datetime(dates.datefield/1000, 'unixepoch')) 		) " +
                        "))  OR " +
                        ((bTrickWithLeap) ? ("(repeat = 30 AND parent < 2 AND ((	" +
                        "(active_from>0 	AND 	date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND (strftime('%d', datetime(startDate/1000, 'unixepoch', 'localtime'))== \"29\") AND dates.datefield == " + start1March + " 		) OR " +
                                "	(active_from<0 	AND 	date(startDate/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND (strftime('%d', datetime(startDate/1000, 'unixepoch', 'localtime'))== \"29\") AND dates.datefield == " + start1March + "  		) ) AND " +
                                "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND (strftime('%d', datetime(startDate/1000, 'unixepoch', 'localtime'))== \"29\") AND dates.datefield == " + start1March + "  		) " +
                                "))  OR " +
                                "(repeat = 30 AND parent >= 2 AND (" +
                                "(	(active_from>0 	AND 	(date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND (strftime('%d', datetime(startDate/1000, 'unixepoch', 'localtime'))== \"29\") AND dates.datefield == " + start1March + " AND " +
                                "(((strftime('%m', dates.datefield/1000, 'unixepoch') - 1 + 12 * strftime('%Y', dates.datefield/1000, 'unixepoch')) - (strftime('%m', active_from/1000, 'unixepoch') + 12 * strftime('%Y', active_from/1000, 'unixepoch'))) % parent == 0)		)    ) ) AND " +
                                "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND (strftime('%d', datetime(startDate/1000, 'unixepoch', 'localtime'))== \"29\") AND dates.datefield == " + start1March + "  		) " +
                                "))  OR ")  :
                               " ") +
                        "(repeat = 31 AND parent < 2 AND (" +
                        "(	(active_from>0 	AND 	date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND strftime('%w', datetime(startDate/1000, 'unixepoch', 'localtime'))=  strftime('%w', datetime(dates.datefield/1000, 'unixepoch'))		) AND " +
                        "	((case when ((strftime('%d', datetime(active_from/1000, 'unixepoch', 'localtime')) % 7.0) > 0) then (strftime('%d', datetime(active_from/1000, 'unixepoch', 'localtime')) / 7) + 1 else (strftime('%d', datetime(active_from/1000, 'unixepoch', 'localtime')) / 7) end) = (case when ((strftime('%d', datetime(dates.datefield/1000, 'unixepoch')) % 7.0) > 0) then (strftime('%d', datetime(dates.datefield/1000, 'unixepoch')) / 7) + 1 else (strftime('%d', datetime(dates.datefield/1000, 'unixepoch')) / 7) end)) ) AND " +
                        "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND strftime('%w', datetime(startDate/1000, 'unixepoch', 'localtime'))=  strftime('%w', datetime(dates.datefield/1000, 'unixepoch')) 		) " +
                        "))  OR " +
                        "(repeat = 31 AND parent >= 2 AND (" +
                        "(	(active_from>0 	AND 	date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND strftime('%w', datetime(startDate/1000, 'unixepoch', 'localtime'))=  strftime('%w', datetime(dates.datefield/1000, 'unixepoch'))		) AND " +
                        "	((case when ((strftime('%d', datetime(active_from/1000, 'unixepoch', 'localtime')) % 7.0) > 0) then (strftime('%d', datetime(active_from/1000, 'unixepoch', 'localtime')) / 7) + 1 else (strftime('%d', datetime(active_from/1000, 'unixepoch', 'localtime')) / 7) end) = (case when ((strftime('%d', datetime(dates.datefield/1000, 'unixepoch')) % 7.0) > 0) then (strftime('%d', datetime(dates.datefield/1000, 'unixepoch')) / 7) + 1 else (strftime('%d', datetime(dates.datefield/1000, 'unixepoch')) / 7) end))  AND " +
                        "( (( strftime('%m', datetime(dates.datefield/1000, 'unixepoch')) + 12 * strftime('%Y', datetime(dates.datefield/1000, 'unixepoch')) ) - ( strftime('%m', datetime(active_from/1000, 'unixepoch', 'localtime')) + 12 * strftime('%Y', datetime(active_from/1000, 'unixepoch', 'localtime'))))  % parent == 0 ))  AND " +
                        "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND strftime('%w', datetime(startDate/1000, 'unixepoch', 'localtime'))=  strftime('%w', datetime(dates.datefield/1000, 'unixepoch')) 		) " +
                        "))  OR " +
                        "(repeat = 32 AND parent < 2 AND (" +
                        "(	(active_from>0 	AND 	date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND (strftime('%Y %m', datetime(active_from/1000, 'unixepoch', 'localtime'))<=strftime('%Y %m', datetime(dates.datefield/1000, 'unixepoch'))) AND ((1 <<  strftime('%d', datetime(dates.datefield/1000, 'unixepoch'))-1   & repeatMask) <> 0 ) 		) OR " +
                        "	(active_from<0 	AND 	date(startDate/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND (strftime('%Y %m', datetime(startDate/1000, 'unixepoch', 'localtime'))<=strftime('%Y %m', datetime(dates.datefield/1000, 'unixepoch'))) AND ((1 <<  strftime('%d', datetime(dates.datefield/1000, 'unixepoch'))-1   & repeatMask) <> 0 ) 		) ) AND " +
                        "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND (strftime('%Y %m', datetime(active_to/1000, 'unixepoch', 'localtime'))>=strftime('%Y %m', datetime(dates.datefield/1000, 'unixepoch'))) AND ((1 <<  strftime('%d', datetime(dates.datefield/1000, 'unixepoch'))-1   & repeatMask) <> 0 ) 		) " +
                        "))  OR " +
                        "(repeat = 32 AND parent >= 2 AND (" +
                        "(	(active_from>0 	AND 	(date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND (strftime('%Y %m', datetime(active_from/1000, 'unixepoch', 'localtime'))<=strftime('%Y %m', datetime(dates.datefield/1000, 'unixepoch'))) AND ((1 <<  strftime('%d', datetime(dates.datefield/1000, 'unixepoch'))-1   & repeatMask) <> 0 ) AND " +
                        "(((strftime('%m', dates.datefield/1000, 'unixepoch') + 12 * strftime('%Y', dates.datefield/1000, 'unixepoch')) - (strftime('%m', active_from/1000, 'unixepoch') + 12 * strftime('%Y', active_from/1000, 'unixepoch'))) % parent == 0)		)    ) ) AND " +
                        "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND (strftime('%Y %m', datetime(active_to/1000, 'unixepoch', 'localtime'))>=strftime('%Y %m', datetime(dates.datefield/1000, 'unixepoch'))) AND ((1 <<  strftime('%d', datetime(dates.datefield/1000, 'unixepoch'))-1   & repeatMask) <> 0 ) 		) " +
                        "))  OR " +
                        ((bTrickWithLeap) ? ("(repeat = 365 AND parent < 2 AND ((	" +
                                "(active_from>0 	AND 	date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND (strftime('%m_%d', datetime(startDate/1000, 'unixepoch', 'localtime'))== \"02_29\") AND dates.datefield == " + start1March + " 		) OR " +
                                "	(active_from<0 	AND 	date(startDate/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND (strftime('%m_%d', datetime(startDate/1000, 'unixepoch', 'localtime'))== \"02_29\") AND dates.datefield == " + start1March + "  		) ) AND " +
                                "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND (strftime('%m_%d', datetime(startDate/1000, 'unixepoch', 'localtime'))== \"02_29\") AND dates.datefield == " + start1March + "  		) " +
                                "))  OR " +
                                "(repeat = 365 AND parent >= 2 AND (" +
                                "(	(active_from>0 	AND 	(date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND (strftime('%m_%d', datetime(startDate/1000, 'unixepoch', 'localtime'))== \"02_29\") AND dates.datefield == " + start1March + " AND " +
                                "((strftime('%Y', dates.datefield/1000, 'unixepoch') - strftime('%Y', active_from/1000, 'unixepoch')) % parent == 0) 		)  ) ) AND " +
                                "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND (strftime('%m_%d', datetime(startDate/1000, 'unixepoch', 'localtime'))== \"02_29\") AND dates.datefield == " + start1March + "  		) " +
                                "))  OR ") :
                                " ") +
                        "(repeat = 365 AND parent < 2 AND (" +
                        "(	(active_from>0 	AND 	date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND strftime('%m_%d', datetime(startDate/1000, 'unixepoch', 'localtime'))=  strftime('%m_%d', datetime(dates.datefield/1000, 'unixepoch'))		) OR " +
                        "	(active_from<0 	AND 	date(startDate/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND strftime('%m_%d', datetime(startDate/1000, 'unixepoch', 'localtime'))=  strftime('%m_%d', datetime(dates.datefield/1000, 'unixepoch')) 		) ) AND " +
                        "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND strftime('%m_%d', datetime(startDate/1000, 'unixepoch', 'localtime'))=  strftime('%m_%d', datetime(dates.datefield/1000, 'unixepoch')) 		) " +
                        "))  OR " +
                        "(repeat = 365 AND parent >= 2 AND (" +
                        "(	(active_from>0 	AND 	(date(active_from/1000, 'unixepoch', 'localtime')<=date(dates.datefield/1000, 'unixepoch') AND strftime('%m_%d', datetime(startDate/1000, 'unixepoch', 'localtime'))=  strftime('%m_%d', datetime(dates.datefield/1000, 'unixepoch')) AND  " +
                        "((strftime('%Y', dates.datefield/1000, 'unixepoch') - strftime('%Y', active_from/1000, 'unixepoch')) % parent == 0)		)  ) ) AND " +
                        "(active_to<0 		OR 		date(active_to/1000, 'unixepoch', 'localtime')>=date(dates.datefield/1000, 'unixepoch') AND strftime('%m_%d', datetime(startDate/1000, 'unixepoch', 'localtime'))=  strftime('%m_%d', datetime(dates.datefield/1000, 'unixepoch')) 		) " +
                        "))  ) " +
                        "ORDER BY time(startDate/1000, 'unixepoch', 'localtime')";
            }
            else
            {
                // Actual entries (isPlanned >= 0) are matched only by their local start date
                // against each day row, with no repeat expansion; the same Duration expression is
                // computed.
                q = "SELECT *, ( (   (strftime('%H', datetime(endDate/1000, 'unixepoch', 'localtime')) * 60) -    (strftime('%H', datetime(startDate/1000, 'unixepoch', 'localtime')) * 60)   ) +   strftime('%M', datetime(endDate/1000, 'unixepoch', 'localtime')) -   strftime('%M', datetime(startDate/1000, 'unixepoch', 'localtime')) )  as 'Duration' " +
                        " FROM "+ TABLE_TASKS+" as tasks INNER JOIN ("
                        + datesTableParam + ")  " +
                        "as dates WHERE isPlanned >=0 AND " +
                        "date(startDate/1000, 'unixepoch', 'localtime')=date(dates.datefield/1000, 'unixepoch')" +
                        "ORDER BY time(startDate/1000, 'unixepoch', 'localtime')";
            }

            Cursor c = executeQuery(q, params);

            if (c != null)
            {
                // Resolved once per batch; the datenum column comes from the joined day table and
                // Duration from the computed expression.
                final int durIndex = c.getColumnIndex("Duration"), datenumIndex = c.getColumnIndex("datenum");
                int duration;
                while (c.moveToNext())
                {
                    CalendarEvent event = new CalendarEvent(c);
                    duration        = c.getInt(durIndex);

                    // Without both a valid start and end time the duration is 0. A negative value
                    // means the task ends after midnight, so a day is added: 22:30 to 01:15 gives
                    // (60 − 1320) + 15 − 30 = −1275, then +1440 = 165 minutes.
                    if ( ! event.getStartValid() || ! event.getEndValid() )
                        duration = 0;
                    else if (duration < 0)
                        duration += 24 * 60;

                    event.setDuration(duration);
                    // datenum is the absolute day index written into the day table, so rows from
                    // later batches land in the right bucket without any offset arithmetic.
                    type            = c.getInt(datenumIndex);

                    // curDate is the shifted midnight value. Below it is read in the default zone,
                    // moved forward one calendar day, and that day's local midnight becomes
                    // dayStart, the value checked against repeat exceptions. In UTC−5, day 10
                    // March is stored as 10 March 00:00 UTC, which reads as 9 March 19:00 local;
                    // adding a day gives 10 March, so dayStart is local midnight on 10 March.
                    final long curDate = dayStarts[type];

                    final GregorianCalendar cal                                 = new GregorianCalendar();
                    cal.setTimeInMillis(curDate);
                    cal.add(Calendar.DATE, 1);

                    final  int year   =  cal.get(Calendar.YEAR);
                    final  int month  =  cal.get(Calendar.MONTH);
                    final  int day    =  cal.get(Calendar.DATE);

                    final GregorianCalendar dayCal = new GregorianCalendar(year, month, day);
                    final long dayStart              = dayCal.getTimeInMillis();

                    // A row matching this task's googleId or local id on that date hides this
                    // single occurrence of a repeating task while its other days remain.
                    if ( event != null && !isRepeatExceptionExists(event.getGoogleId(), event.getId() , dayStart ))
                    {
                        allEvents[type].add(event);
                    }

                }
                c.close();
            }

        }


        return allEvents;
    }

//-------------------------------------------------------------------
    public boolean isTasksPresent()
    {
        // True only when at least one planned row exists; false when the handle is closed and
        // executeQuery returns null.
        boolean ret = false;
        
        Cursor c = executeQuery("select count(*) from " + TABLE_TASKS + " where isPlanned == -1");
    	if(c!=null){
    		if (c.moveToNext()){
    			int count=c.getInt(0);
    			if (count > 0)
    				ret = true;
    			else
    				ret = false;
    		}  		
    	}
    	if(c!=null) c.close();
    	
    	return ret;    	
    }
//-------------------------------------------------------------------
    public int[] getMinYearMonthWithTasks()
    {
        // The aggregate always returns one row, so ret is non-null whenever the cursor is. The
        // month is 0-based, as in Calendar.MONTH.
        int[] ret = null;
        
        Cursor c = executeQuery("select min(startDate) from " + TABLE_TASKS + " where isPlanned == -1");
    	if(c!=null){
    		if (c.moveToNext()){
    			long millis=c.getLong(0);
    			Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(millis);
    			ret = new int []{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) };
    		}  		
    	}
    	if(c!=null) c.close();
    	
    	return ret;    	
    }
    
//-------------------------------------------------------------------
    public int[] getMaxYearMonthWithTasks()
    {
        // Returns null when any planned task repeats, because its occurrences have no last month;
        // otherwise returns the year and 0-based month of the latest planned startDate.
        int[] ret = null;
        
        //if there are repeat events, no upper limit can be given
    	Cursor c = executeQuery("select count(*) from " + TABLE_TASKS + " where isPlanned == -1 AND repeat > 0");
    	if(c!=null){
    		if (c.moveToNext()){
    			int count=c.getInt(0);
    			if (count > 0) {
    				// Closed before the early return, since the close below is skipped on this
    				// path.
    				c.close();
    				return ret; //with null
    			}
    		}
    	}
    	if(c!=null) c.close();

        c = executeQuery("select max(startDate) from " + TABLE_TASKS + " where isPlanned == -1");
    	if(c!=null){
    		if (c.moveToNext()){
    			long millis=c.getLong(0);
    			Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(millis);
    			ret = new int []{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) };
    		}  		
    	}
    	if(c!=null) c.close();
    	return ret;    	
    }

//-----------------------------------------------------------
    public void deleteTasks(Collection<CalendarEvent> events)    
    {
       // Deletes all given tasks in one transaction, skipping null items. deleteTaskWithID goes
       // through executeDDL, which swallows SQL errors, so a failed DELETE does not abort the
       // batch. Only an exception thrown outside it leaves the transaction unmarked and rolled
       // back in endTransaction.
       try{
    	   beginTransaction();
    	   for (CalendarEvent item : events)
       		{
       			if (item!=null){
       				int id = item.getId();
       				deleteTaskWithID(id);
       			}
       			
       		}
       	setTransactionSuccessful();
       }
       catch (Exception e){
    	   e.printStackTrace();
       }
       finally
       {
    	   endTransaction();
	   }
    }  
    
    public void deleteTaskWithID(int id)
    {
    	// The id is an int formatted with %d, so only digits reach the SQL text.
    	executeDDL(String.format("DELETE FROM " + TABLE_TASKS + " WHERE id=%d;", id));
    }
    
    public void deleteTaskWithGoogleID(String id)
    {
    	// Removes every row with that googleId; the value is bound as an argument.
    	executeDDL("DELETE FROM " + TABLE_TASKS + " WHERE googleId=?;", new Object[]{ id });
    }
    
    /**
     * Inserts a copy of item on dateToInsert's date, keeping its start and end clock times and
     * returning the new row id. If the original start and end fall on different days of the month,
     * the end goes on the following day: 23:00 on 3 March to 01:00 on 4 March, copied to 10 March,
     * becomes 23:00 on 10 March to 01:00 on 11 March.
     */
    public int copyTask(CalendarEvent item, GregorianCalendar dateToInsert, boolean bToPlanned)
    {
        // Cloned so the caller's calendar, shared across a copyTasks loop, is not changed.
        GregorianCalendar callToInsert = (GregorianCalendar) dateToInsert.clone();
        GregorianCalendar callStart = new GregorianCalendar();
        callStart.setTimeInMillis(item.getStartDate());

        int startDay = callStart.get(Calendar.DAY_OF_MONTH);
        int startHour = callStart.get(Calendar.HOUR_OF_DAY);
        int startMinute = callStart.get(Calendar.MINUTE);

        callToInsert.set(Calendar.HOUR_OF_DAY, startHour);
        callToInsert.set(Calendar.MINUTE, startMinute);
        Date newStartDateToInsert = callToInsert.getTime();

        // Resets the clone to midnight of the target day before the optional day advance and the
        // end time are applied.
        callToInsert.set(Calendar.HOUR_OF_DAY, 0);
        callToInsert.set(Calendar.MINUTE, 0);

        GregorianCalendar callEnd = new GregorianCalendar();
        callEnd.setTimeInMillis(item.getEndDate());

        int  oldDayEnd    = callEnd.get(Calendar.DAY_OF_MONTH);
        int  oldHourEnd   = callEnd.get(Calendar.HOUR_OF_DAY);
        int  oldMinuteEnd = callEnd.get(Calendar.MINUTE);

        // Compares only the day of the month, so an event ending on the same numeric day of a
        // different month is treated as single-day.
        if (startDay != oldDayEnd)
        {
            callToInsert.add(Calendar.DAY_OF_MONTH, 1);
        }

        callToInsert.set(Calendar.HOUR_OF_DAY, oldHourEnd);
        callToInsert.set(Calendar.MINUTE, oldMinuteEnd);

    	CalendarEvent newEvent = new CalendarEvent(item);

        // Copying to planned gives -1. Copying to actual keeps an existing parent link when the
        // source is already actual (isPlanned >= 0); otherwise it uses the planned source's id as
        // the parent.
        int oldPlanned = item.getIsPlanned();
        int newPlanned = -1;

        if (! bToPlanned)
        {
            if (oldPlanned >= 0)
                newPlanned = oldPlanned;
            else
                newPlanned = item.getId();
        }

        newEvent.setIsPlanned( newPlanned );
    	// id -1 and a null googleId make both lookups in addOrUpdateEvent skip, so the copy is
    	// always inserted as a new row; repeat 0 makes it a single occurrence.
    	newEvent.setId(-1);
    	newEvent.setGoogleId(null);
    	newEvent.setRepeat(0);
        newEvent.setStartDate(newStartDateToInsert.getTime());
        newEvent.setEndDate(callToInsert.getTimeInMillis());

        // The reminder keeps its own clock time but moves onto the new start date: a 22:45
        // reminder for a task copied to 10 March becomes 22:45 on 10 March.
        if (item.getRemindValid())
        {
            callToInsert.setTimeInMillis(item.getRemindDate());
            callStart.setTime(newStartDateToInsert);
            callStart.set(Calendar.HOUR_OF_DAY, callToInsert.get(Calendar.HOUR_OF_DAY));
            callStart.set(Calendar.MINUTE, callToInsert.get(Calendar.MINUTE));
            newEvent.setRemindDate(callStart.getTimeInMillis());
        }

    	return addOrUpdateEvent(newEvent);
	
    }

    /**
     * Same date arithmetic as copyTask, but changes item itself and keeps its id and googleId, so
     * addOrUpdateEvent rewrites the existing row. The active window moves too: active_from becomes
     * dateToInsert, and a bounded active_to keeps its original span. An item active 1 to 31 March
     * moved to 10 April is active 10 April to 10 May.
     */
    public int moveTask(CalendarEvent item, GregorianCalendar dateToInsert, boolean bToPlanned)
    {
        GregorianCalendar callToInsert = (GregorianCalendar) dateToInsert.clone();
        GregorianCalendar callStart = new GregorianCalendar();
        callStart.setTimeInMillis(item.getStartDate());

        int startDay = callStart.get(Calendar.DAY_OF_MONTH);
        int startHour = callStart.get(Calendar.HOUR_OF_DAY);
        int startMinute = callStart.get(Calendar.MINUTE);

        callToInsert.set(Calendar.HOUR_OF_DAY, startHour);
        callToInsert.set(Calendar.MINUTE, startMinute);
        Date newStartDateToInsert = callToInsert.getTime();

        callToInsert.set(Calendar.HOUR_OF_DAY, 0);
        callToInsert.set(Calendar.MINUTE, 0);

        GregorianCalendar callEnd = new GregorianCalendar();
        callEnd.setTimeInMillis(item.getEndDate());

        int  oldDayEnd    = callEnd.get(Calendar.DAY_OF_MONTH);
        int  oldHourEnd   = callEnd.get(Calendar.HOUR_OF_DAY);
        int  oldMinuteEnd = callEnd.get(Calendar.MINUTE);

        if (startDay != oldDayEnd)
        {
            callToInsert.add(Calendar.DAY_OF_MONTH, 1);
        }

        callToInsert.set(Calendar.HOUR_OF_DAY, oldHourEnd);
        callToInsert.set(Calendar.MINUTE, oldMinuteEnd);

        int  oldPlanned = item.getIsPlanned();
        int newPlanned = -1;

        if (! bToPlanned)
        {
            if (oldPlanned >= 0)
                newPlanned = oldPlanned;
            else
                newPlanned = item.getId();
        }

        // The span must be taken before active_from is overwritten below; it stays 0 for
        // open-ended tasks, whose active_to is not positive.
        long diff = 0;

        //diff of active_to - active_from
        if (item.getActive_to() > 0)
            diff = item.getActive_to() - item.getActive_from();

        item.setIsPlanned( newPlanned );
        item.setStartDate(newStartDateToInsert.getTime());

        // Uses dateToInsert's own instant, not the new start time, as the first active day.
        item.setActive_from(dateToInsert.getTime().getTime());

        item.setEndDate(callToInsert.getTimeInMillis());

        if (item.getActive_to() > 0)
            item.setActive_to( item.getActive_from() + diff );

        if (item.getRemindValid())
        {
            callToInsert.setTimeInMillis(item.getRemindDate());
            callStart.setTime(newStartDateToInsert);
            callStart.set(Calendar.HOUR_OF_DAY, callToInsert.get(Calendar.HOUR_OF_DAY));
            callStart.set(Calendar.MINUTE, callToInsert.get(Calendar.MINUTE));
            item.setRemindDate(callStart.getTimeInMillis());
        }

        return addOrUpdateEvent(item);

    }
//-----------------------------------------------------------
    public void copyTasks(Collection<CalendarEvent> events, GregorianCalendar dateToInsert, boolean bToPlanned)
    {
    	// Copies each event independently, with no surrounding transaction; the new ids are
    	// discarded.
    	for (CalendarEvent item : events)
		{
			copyTask(item, dateToInsert, bToPlanned);
		}   	
    }

    public void moveTasks(Collection<CalendarEvent> events, GregorianCalendar dateToInsert, boolean bToPlanned)
    {
        // Each item is moved and rewritten separately; the passed objects are changed in place.
        for (CalendarEvent item : events)
        {
            moveTask(item, dateToInsert, bToPlanned);
        }
    }
    
    public void copyCompositeTask(CompositeCalendarEvent event, GregorianCalendar dateToInsert)
    {
    	// The planned part is copied first so its new row id can be written into the actual part's
    	// isPlanned. copyTask, called with bToPlanned false, then keeps that non-negative parent,
    	// linking the new actual entry to the new planned one; event.actual is changed by this.
    	if (event.planned!=null)
    	{
    	  int copyPlannedID=copyTask(event.planned, dateToInsert, true);
    	  if (event.actual!=null)
    	  {
    	    event.actual.setIsPlanned(copyPlannedID);
    		copyTask(event.actual,   dateToInsert, false);
    	  }	  
    	}
    	else if (event.actual!=null)
    	{
    	   copyTask(event.actual,   dateToInsert, false);
    	}	  
     }


    public void moveCompositeTask(CompositeCalendarEvent event, GregorianCalendar dateToInsert)
    {
        // Same order as copyCompositeTask. moveTask returns last_insert_rowid, which after an
        // INSERT OR REPLACE is the moved planned row's id, so the actual part is relinked to it.
        if (event.planned!=null)
        {
            int copyPlannedID=moveTask(event.planned, dateToInsert, true);
            if (event.actual!=null)
            {
                event.actual.setIsPlanned(copyPlannedID);
                moveTask(event.actual,   dateToInsert, false);
            }
        }
        else if (event.actual!=null)
        {
            moveTask(event.actual,   dateToInsert, false);
        }
    }

    /**
     * Puts start, end and an active reminder on the given date while keeping their hour and
     * minute. The month is 0-based, and seconds and milliseconds become 0. All three land on the
     * same date, so an event that crossed midnight ends up ending before it starts. The event
     * keeps its id, so the existing row is rewritten.
     */
    public void moveTaskToDate(CalendarEvent event, int year, int month, int day)
    {
        //just set date instead start and end
        Calendar calNew  = new GregorianCalendar(year, month, day);

        // calNew is reused for start, end and reminder; each step overwrites only the hour and
        // minute, so all three keep the target date.
        Calendar calOld = new GregorianCalendar();

        //START DATE
        calOld.setTimeInMillis(event.getStartDate());

        calNew.set(Calendar.HOUR_OF_DAY, calOld.get(Calendar.HOUR_OF_DAY));
        calNew.set(Calendar.MINUTE, calOld.get(Calendar.MINUTE));
        event.setStartDate(calNew.getTimeInMillis());

        //END DATE
        calOld.setTimeInMillis(event.getEndDate());

        calNew.set(Calendar.HOUR_OF_DAY, calOld.get(Calendar.HOUR_OF_DAY));
        calNew.set(Calendar.MINUTE, calOld.get(Calendar.MINUTE));
        event.setEndDate(calNew.getTimeInMillis());

        if (event.getRemindValid())
        {
            calOld.setTimeInMillis(event.getRemindDate());
            calNew.set(Calendar.HOUR_OF_DAY, calOld.get(Calendar.HOUR_OF_DAY));
            calNew.set(Calendar.MINUTE, calOld.get(Calendar.MINUTE));
            event.setRemindDate(calNew.getTimeInMillis());
        }

        addOrUpdateEvent(event);
    }


    public void copyTaskToActual(CalendarEvent eventToCopy, int year, int month, int day)
    {
        // create new actual event by copy planned

        eventToCopy.setIsPlanned(eventToCopy.getId()); //parent

        // The copy takes its isPlanned from the id it holds before that id is reset to -1, which
        // links the new actual entry to its planned parent. The caller's eventToCopy is also given
        // that isPlanned value.
        CalendarEvent event = new CalendarEvent(eventToCopy); //new (insert)

        event.setIsPlanned(event.getId()); //parent

        // Clearing id and googleId forces an insert, and dropping the calendar binding keeps the
        // actual entry local.
        event.setId(-1);
        event.setGoogleId(null);
        event.setCalendarId(null);
        event.setCalendarName(null);

        // An actual entry is a one-off record, so its reminder and repeat settings are turned off.
        event.setRemindValid(false);

        event.setRepeat(0);
        event.setRepeatMask(0);

        //just set date instead start and end
        Calendar calNew  = new GregorianCalendar(year, month, day);

        // Unlike moveTaskToDate, the reminder time is not carried over here because the reminder
        // was disabled above.
        Calendar calOld = new GregorianCalendar();

        //START DATE
        calOld.setTimeInMillis(event.getStartDate());

        calNew.set(Calendar.HOUR_OF_DAY, calOld.get(Calendar.HOUR_OF_DAY));
        calNew.set(Calendar.MINUTE, calOld.get(Calendar.MINUTE));
        event.setStartDate(calNew.getTimeInMillis());

        //END DATE
        calOld.setTimeInMillis(event.getEndDate());

        calNew.set(Calendar.HOUR_OF_DAY, calOld.get(Calendar.HOUR_OF_DAY));
        calNew.set(Calendar.MINUTE, calOld.get(Calendar.MINUTE));
        event.setEndDate(calNew.getTimeInMillis());

        addOrUpdateEvent(event);
    }


//-----------------------------------------------------------
    public void addCategory(String name, int red, int green, int blue)
    {
    	// The id placeholder is never bound, so NULL goes into id. sortKey is not set here;
    	// fixDbUpdates later copies id into sortKey for seeded tables.
    	SQLiteStatement stmt = db.compileStatement("insert into " + TABLE_CATEGORIES + "(id, name, red, green, blue) values( ?, ?, ?, ?, ?)");         	        
 	    stmt.bindString(2, name);  
        stmt.bindLong(3, red);
        stmt.bindLong(4, green);
        stmt.bindLong(5, blue);
     	stmt.execute();
    }

    public void addCategory(String name, int color)
    {
    	// Splits a packed color int into its red, green and blue components; this is the form
    	// updateCategoriesList uses when seeding defaults.
    	SQLiteStatement stmt = db.compileStatement("insert into " + TABLE_CATEGORIES + "(id, name, red, green, blue) values( ?, ?, ?, ?, ?)");
 	    stmt.bindString(2, name);  
        stmt.bindLong(3, Color.red(color));
        stmt.bindLong(4, Color.green(color));
        stmt.bindLong(5, Color.blue(color));
     	stmt.execute();
        stmt.close();
    }

    public void addCategory(String name, int red, int green, int blue, int sortKey)
    {
        // Same as the RGB form but also stores an explicit sortKey; id is again left unbound.
        SQLiteStatement stmt = db.compileStatement("insert into " + TABLE_CATEGORIES +
            "(id, name, red, green, blue, sortKey) values( ?, ?, ?, ?, ?, ?)");
        stmt.bindString(2, name);
        stmt.bindLong(3, red);
        stmt.bindLong(4, green);
        stmt.bindLong(5, blue);
        stmt.bindLong(6, sortKey);
        stmt.execute();
    }

    public void addCategory(int id, String name, int red, int green, int blue, int sortKey)
    {
        // Binds an explicit id, which is how the calendars category is stored under
        // Integer.MIN_VALUE.
        SQLiteStatement stmt = db.compileStatement("insert into " + TABLE_CATEGORIES +
            "(id, name, red, green, blue, sortKey) values( ?, ?, ?, ?, ?, ?)");
        stmt.bindLong(1, id);
        stmt.bindString(2, name);
        stmt.bindLong(3, red);
        stmt.bindLong(4, green);
        stmt.bindLong(5, blue);
        stmt.bindLong(6, sortKey);
        stmt.execute();
    }

    public void addCategory(int id, String name, int color, int sortKey)
    {
        // Packed-color variant of the explicit-id insert, used by fixDbUpdates for the calendars
        // category.
        SQLiteStatement stmt = db.compileStatement("insert into " + TABLE_CATEGORIES +
                "(id, name, red, green, blue, sortKey) values( ?, ?, ?, ?, ?, ?)");
        stmt.bindLong(1, id);
        stmt.bindString(2, name);
        stmt.bindLong(3, Color.red(color));
        stmt.bindLong(4, Color.green(color));
        stmt.bindLong(5, Color.blue(color));
        stmt.bindLong(6, sortKey);
        stmt.execute();
    }

    /**
     * Keyed by category id. The SQL ORDER BY does not survive, since HashMap has no defined order.
     * When withNoCategory is false, rows with id <= 0 are filtered out, which also excludes the
     * Integer.MIN_VALUE calendars category.
     */
    public HashMap<Integer, Category> getAllCategories(boolean withNoCategory)
    {
    	HashMap<Integer, Category> ret = new HashMap<Integer, Category>();
    	// The WHERE clause refers to the _id alias, which SQLite resolves to the id column.
    	Cursor c = executeQuery("select id as _id, name, red, green, blue, sortKey from " + TABLE_CATEGORIES +
                " " + (withNoCategory ? "" : "where _id>0") + " order by sortKey ASC");

	    if (c!=null) {
	    	while (c.moveToNext()) { 
	    	    int id    =  c.getInt(0);
	    	    String name =  c.getString(1);
                int color = Color.rgb(c.getInt(2),c.getInt(3),c.getInt(4));
	    	    int sortKey = c.getInt(5);
	    	    ret.put(id,new Category(id, name,color, sortKey));
	    	}
	    	c.close();
	    }
        return ret;
    }


    /**
     * Keyed by sortKey, so two categories with equal sortKey leave only the later row. The
     * Integer.MIN_VALUE calendars row is skipped even when withNoCategory is true.
     */
    public HashMap<Integer, Category> getAllCategoriesBySortKey(boolean withNoCategory)
    {
        HashMap<Integer, Category> ret = new HashMap<Integer, Category>();
        Cursor c = executeQuery("select id as _id, name, red, green, blue, sortKey from " + TABLE_CATEGORIES +
                " " +  (withNoCategory ? "" : "where _id>0")  +" order by sortKey ASC");

        if (c!=null) {
            while (c.moveToNext()) {
                int id = c.getInt(0);
                if ( id != Integer.MIN_VALUE )
                {
                    String name = c.getString(1);
                    int color = Color.rgb(c.getInt(2),c.getInt(3),c.getInt(4));
                    int sortKey = c.getInt(5);
                    ret.put(sortKey , new Category(id, name,color, sortKey));
                }
            }
            c.close();
        }
        return ret;
    }

    /**
     * Keyed by name; on duplicate names, the row later in sortKey order overwrites the earlier
     * one.
     */
    public HashMap<String, Category> getAllCategoriesByName()
    {
        HashMap<String, Category> ret = new HashMap<String, Category>();
        Cursor c = executeQuery("select id as _id, name, red, green, blue, sortKey from " + TABLE_CATEGORIES +
                " order by sortKey ASC");

        if (c!=null) {
            while (c.moveToNext()) {
                int id = c.getInt(0);
                String name = c.getString(1);
                int color = Color.rgb(c.getInt(2),c.getInt(3),c.getInt(4));
                int sortKey = c.getInt(5);
                ret.put(name, new Category(id, name,color, sortKey));
            }
            c.close();
        }
        return ret;
    }

    /**
     * Returns null when no row has that id. The Category built here gets no sortKey, unlike the
     * map-building methods.
     */
    public Category getCategory(int idCat)
    {
    	Category ret = null;
    	Cursor c = executeQuery("select id as _id, name, red, green, blue, sortKey from " + TABLE_CATEGORIES + " where _id="+idCat);

	    if (c!=null) {
	    	while (c.moveToNext()) { 
	    	    int id    =  c.getInt(0);
                int color = Color.rgb(c.getInt(2),c.getInt(3),c.getInt(4));                
	    	    String name =  c.getString(1);
	    	    ret = new Category(id, name,color);
	    	}
	    	c.close();
	    }
        return ret;
    }
    
    /**
     * Maps each category id to an opaque color packed by Color.rgb; the DESC ordering has no
     * effect on the resulting HashMap.
     */
    public HashMap<Integer, Integer> getColorsForCategories()
    {
    	HashMap<Integer, Integer> ret = new HashMap<Integer, Integer>();
    	Cursor c = executeQuery("select id as _id, name, red, green, blue, sortKey from " + TABLE_CATEGORIES + " order by id DESC");

    	if (c!=null) {
	    	while (c.moveToNext()) { 
	    	    int id  =  c.getInt(0);
	    	    int color = Color.rgb(c.getInt(2),c.getInt(3),c.getInt(4));	    	                    		       
	    	    ret.put(id, color);
	    	}
	    	c.close();
	    }
        return ret;
    }
    
    public HashMap<Integer, Category> getAllCategories()
    {
    	// Includes every category, including those with id <= 0.
    	return getAllCategories(true);
    	
    }

    //----------------------------------------------------------------------------------    
    public ArrayList<CalendarEvent> getActualEventsForTimePeriod(Date startTime, Date endTime){

        // Actual entries whose startDate lies within the inclusive range, in no guaranteed order
        // and without the Duration column that getTasksByDays adds.
        ArrayList<CalendarEvent> results = new ArrayList<CalendarEvent>();
        String sql = String.format("SELECT * FROM " + TABLE_TASKS + " WHERE isPlanned >= 0 AND startDate BETWEEN %d AND %d",
                 startTime.getTime(), endTime.getTime());
        Cursor c = executeQuery (sql);
        if(c!=null){
    	    while(c.moveToNext()){

                CalendarEvent event = new CalendarEvent(c);
    			results.add(event);    			
    	    }
    	    c.close();
    	}

        return results;
    }
    
/**
 * String.valueOf turns a null googleId into the text "null", so a null argument searches for that
 * literal value.
 */
public boolean isGoogleIdExists(String googleId)
    {
    	boolean exists = false;
    	
    	Cursor cursor = executeQuery("select * from "+ TABLE_TASKS +" where googleId=?", new String[]{ String.valueOf(googleId) });
    	if(cursor!=null){
    		if(cursor.getCount() > 0){
    			exists = true;
    		}
    		cursor.close();
    	}
    	return exists;
   }

    /**
     * True when an exception row matches either googleId or taskId and its stored date equals date
     * moved into local wall-clock time. julianday keeps the time of day, so this is an exact
     * instant match, not a same-day match. In UTC−5, a date of local midnight on 10 March matches
     * a stored value of 10 March 00:00 UTC.
     */
    public boolean isRepeatExceptionExists(String googleId, Integer taskId, Long date)
    {
        boolean exists = false;

        // Replaced with a single space so the bound argument is never null and cannot match a real
        // googleId.
        if(googleId == null)
            googleId = " ";
        try
        {
            // Any query error is swallowed below and reported as no exception, so the occurrence
            // stays visible.
            Cursor cursor = executeQuery("select * from "+ TABLE_REPEAT_EXCEPTIONS +" where ( (googleId=? AND julianday("+ date +"/1000, 'unixepoch', 'localtime') == julianday(date/1000, 'unixepoch')) OR (taskId=" + taskId + " AND julianday("+ date +"/1000, 'unixepoch', 'localtime') == julianday(date/1000, 'unixepoch')) )",
                    new String[]{ googleId });
            if(cursor != null) {
                if (cursor.getCount() > 0) {
                    exists = true;
                } else {
                    exists = false;
                }
                cursor.close();
            }
        }
        catch (Exception e){

        }
        return exists;
    }

    public void addRepeatException(String googleId, int taskId, long date)
    {
        // id is left unbound and receives NULL; an empty googleId is stored as NULL. The date is
        // stored exactly as passed, and isRepeatExceptionExists compares it by exact instant.
        SQLiteStatement stmt = db.compileStatement("insert into " + TABLE_REPEAT_EXCEPTIONS + "(id, googleId, taskId, date) values( ?, ?, ?, ?)");
        if (googleId!=null && googleId.length() > 0)
            stmt.bindString(2, googleId);
        else
            stmt.bindNull(2);

        stmt.bindLong(3, taskId);
        stmt.bindLong(4, date);
        stmt.execute();
        stmt.close();

    }


    /**
     * Replaces all categories with the localized default names and colors. The delete is committed
     * on its own before beginTransaction, so only the inserts share the transaction.
     */
    private void updateCategoriesList()
    {
        try
        {
            db.delete(DbWork.TABLE_CATEGORIES, null, null);  //clear table

            // Names pair with Constants.CATEGORIES_COLORS by index, so that array needs at least
            // as many entries as the string array.
            String   [] names = context.getResources().getStringArray(R.array.categories_names);

            beginTransaction();
            for (int i=0; i< names.length; i++)
            {
                addCategory(names[i], Constants.CATEGORIES_COLORS[i]);
            }
            setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            endTransaction();
        }
    }

    /**
     * Runs migrations against the version read on entry. setVersion calls inside do not change
     * curVersion, so a new file whose stored version is below 7 still enters the version-7 branch.
     * The calendars category is added in one of two places: inside the version-7 branch for
     * upgraded files, and at the end for new files.
     */
    private void fixDbUpdates()
    {
        int curVersion = db.getVersion();


        if (!isDBWasPresent()) //if new db (not updated) just add categories
        {
           updateCategoriesList();
        }

        // Copying id into sortKey gives each category a starting sort order equal to its id.
        if (curVersion < 6 || !isDBWasPresent())
        {
            db.execSQL("update " + TABLE_CATEGORIES + " set sortKey=id;");
            db.setVersion(7); // for upgrade to google sync (db version 7)
        }

        /***update for google sync db version 7****/
        if (curVersion < 7)
        {
            // A null handle returns from the whole method, skipping the version update below.
            synchronized (lockObject)
            {
                if (db == null)
                    return;

                // IF NOT EXISTS lets this run again on a database that already has the exceptions
                // table.
                db.execSQL("CREATE TABLE if not exists "+TABLE_REPEAT_EXCEPTIONS+ "(id INTEGER PRIMARY KEY, googleId VARCHAR, taskId INTEGER, date LARGEINT)");


                boolean success = false;
                Cursor c = null;
                try{
                    // Unlike checkTablesColumn, success does not need a returned row; only
                    // preparing the query matters, and a missing column throws before success is
                    // set.
                    c = executeQuery("select calendarId, calendarName from " + " " + TABLE_TASKS + " " + " LIMIT 1");

                    success = true;
                }
                catch(Exception  e) {
                    success = false;
                }finally{
                    if (c!=null)
                        c.close();
                }

                // Returns from fixDbUpdates entirely, so neither the version update at the end of
                // this branch nor the final calendars-category step runs on this path.
                if(success)
                    return;

                // columns are missing: add calendar binding to the tasks table

                try{
                    // Each column is added in its own try so one existing column does not block
                    // adding the other.
                    final String ALTER_TBL = "ALTER TABLE "+ TABLE_TASKS + " ADD calendarId VARCHAR;";
                    db.execSQL(ALTER_TBL);
                }
                catch(Exception e){
                    e.printStackTrace();
                }

                try{
                    final String ALTER_TBL = "ALTER TABLE "+ TABLE_TASKS + " ADD calendarName VARCHAR;";
                    db.execSQL(ALTER_TBL);
                }
                catch(Exception e){
                    e.printStackTrace();
                }

                // Add calendar category
                if (isDBWasPresent())
                {
                   // Upgraded databases get the calendars category with the literal name
                   // "Calendars", stored under the Integer.MIN_VALUE id that the category readers
                   // treat specially.
                   addCategory(Integer.MIN_VALUE, "Calendars", Constants.CALENDARS_CATEGORY_COLOR, 0);
                }

            }

            //update version
            db.setVersion(7); // for upgrade to google sync (db version 7)
        }

        // A newly created database gets the same Integer.MIN_VALUE category, but named from the
        // localized string resource.
        if ( !isDBWasPresent() )
        {
            //Create Calendars category, for show google events
            addCategory(Integer.MIN_VALUE, context.getString(R.string.category_calendars), Constants.CALENDARS_CATEGORY_COLOR, 0);
        }
    }
}
