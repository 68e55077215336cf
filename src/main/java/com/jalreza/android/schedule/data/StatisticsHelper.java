/*
 * Builds task-duration statistics for a date range as an HTML table, a CSV string or a PDF
 * document. For HTML and CSV, calculateStatistics loads per-day events from DbWork and groups them
 * into day, week or month columns. It stores per-column and whole-range minutes per category in
 * one of two field sets, planned or actual, chosen by bPlanned. formHtmlTable and formCsvFile then
 * read those maps for every category the database returns. The PDF path pairs each planned event
 * with its actual event day by day, then lays out rows on landscape A4 pages. The PDF methods
 * share currentPage and currentY, and addNewPage starts a new page once currentY passes
 * bodyBottom.
 */
package com.jalreza.android.schedule.data;

import android.content.Context;
import android.text.format.DateFormat;

import com.dravomex.dynamicpdf.Document;
import com.dravomex.dynamicpdf.Font;
import com.dravomex.dynamicpdf.Page;
import com.dravomex.dynamicpdf.PageDimensions;
import com.dravomex.dynamicpdf.PageOrientation;
import com.dravomex.dynamicpdf.PageSize;
import com.dravomex.dynamicpdf.RgbColor;
import com.dravomex.dynamicpdf.pageelements.Image;
import com.dravomex.dynamicpdf.pageelements.Label;
import com.dravomex.dynamicpdf.pageelements.Line;
import com.dravomex.dynamicpdf.pageelements.Rectangle;
import com.jalreza.android.schedule.Constants;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.views.calendar.MonthConstants;
import com.jalreza.android.schedulelib.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class StatisticsHelper {
	
	/**
	 * Column granularity for calculateStatistics, picked from the number of days in the range.
	 */
	final int TYPE_DAY = 0;
	final int TYPE_WEEK = 1;
	final int TYPE_MONTH = 2;
	
	
	/**
	 * Appends one cell to the row built so far; a total of 135 gives dur / 60 = 2 and dur % 60 =
	 * 15, printed as 02:15.
	 */
	private final String timeFormat = "%s<td>%02d:%02d</td>";
	/**
	 * Cells inside a CSV row end with ";", while the last cell of a row ends with "\r" and so
	 * closes the row.
	 */
	private final String timeFormatCSV = "\"%02d:%02d\";";
	private final String timeCSVEmpty = "0;";
	private final String timeFormatCSVLast = "\"%02d:%02d\"\r";
	private final String timeCSVEmptyLast = "0\r";
	private MainActivity mActivity;
	
	/**
	 * Layout state shared by formPdfFile, addHeader, setup3LinesTask and addNewPage; currentY is
	 * the top of the next element on currentPage.
	 */
	private Page currentPage;
	private float currentY;
	private PageDimensions pageDimensions;
	/**
	 * Height of the page body; a day header or task row is only started while currentY has not
	 * passed it.
	 */
	private float bodyBottom;	
	private HashMap<Integer, Category> categories;
	/**
	 * One array per day of planned/actual pairs, appended by calculateStatisticsForPdf and read in
	 * list order by formPdfFile.
	 */
	private ArrayList<CompositeCalendarEvent[]> allEvents = new ArrayList<CompositeCalendarEvent[]>();
	
	private Font font;
	private Font fontItalic;
	private Font fontBold;

	private boolean is_russian_version;
	
	
	/**
	 * Fonts follow the default locale language: ja or zh switch all three fonts to
	 * HeiseiKakuGothicW5. ru sets the flag that makes formatDate use Constants.EXPORT_DATA_MONTHS
	 * and makes the PDF labels use fixed English text.
	 */
	public StatisticsHelper(MainActivity main) {
		mActivity = main;
		font = Font.getHelvetica();
	    fontItalic = Font.getHelveticaOblique();
	    fontBold = Font.getHelveticaBold();
	    String locale = Locale.getDefault().getLanguage();

        if (locale.contains("ja") || locale.contains("zh")) {
        	font = Font.getHeiseiKakuGothicW5();
        	fontItalic = Font.getHeiseiKakuGothicW5();
        	fontBold = Font.getHeiseiKakuGothicW5();        	
        }else if (locale.contains("ru")){
        	is_russian_version = true; 
        }
	}

	/**
	 * One table data
	 */
	final String key_template = "%d_%d";
	/**
	 * Headers hold the tasks label first, one label per column, then the total label. Cell keys
	 * are built from key_template, so column 3 of category 7 is "3_7".
	 */
	ArrayList<String> tableHeadersPlanned = new ArrayList<String>();
	HashMap<String, Integer> durForTablePlanned = new HashMap<String, Integer>();
	/**
	 * Sum for each category id across the whole range, used for the last column.
	 */
	HashMap<Integer, Integer> totalDurationPlanned = new HashMap<Integer, Integer>();
	
	ArrayList<String> tableHeadersActual = new ArrayList<String>();
	HashMap<String, Integer> durForTableActual = new HashMap<String, Integer>();
	HashMap<Integer, Integer> totalDurationActual = new HashMap<Integer, Integer>();
	
	
	/**
	 * After a calculation the headers hold at least the first and last labels, so more than two
	 * means at least one column was made. While this is true, csvStatistic and plainStatistic
	 * reuse the stored maps without reloading, whatever dates they receive.
	 */
	private boolean isDataLoaded(boolean bPlanned) {
		if (bPlanned) {
			return tableHeadersPlanned.size() > 2;
		} else {
			return tableHeadersActual.size() > 2;
		}
	}
	
	public String csvStatistic(Date startDate, Date endDate, boolean bPlanned) {
		if (!isDataLoaded(bPlanned)) {
			calculateStatistics(startDate, endDate, bPlanned);
		}
		
		String body = formCsvFile(bPlanned);
		return body;
	}
	
	public String plainStatistic(Date startDate, Date endDate, boolean bPlanned) {
		if (!isDataLoaded(bPlanned)) {
			calculateStatistics(startDate, endDate, bPlanned);
		}
		
		String body = formHtmlTable(bPlanned);
		System.out.println("Body: \n " + body);
		return body;
	}
	
	/**
	 * Unlike the CSV and HTML paths, no loaded check is made here; formPdfFile queries the
	 * database on each call.
	 */
	public Document pdfStatistic(Date startDate, Date endDate) {		
	    return formPdfFile(startDate, endDate);
	}

	/**
	 * The number of day vectors decides the grouping: under 15 days gives one column per day, 15
	 * to 179 gives week columns, and 180 or more gives month columns. For example, 30 days gives
	 * TYPE_WEEK.
	 */
	private void calculateStatistics(Date start, Date end, boolean bPlanned) {
		DbWork db = mActivity.getDB();
		Vector<CalendarEvent>[] all_events = db.getTasksByDays(start, end, false, bPlanned);
		int numDays = all_events.length;
		if (numDays < 15) {
			calculateStatistics(start, end, bPlanned, all_events, TYPE_DAY);
		} else if (numDays < 180) {
		    calculateStatistics(start, end, bPlanned, all_events, TYPE_WEEK);
		} else {
			calculateStatistics(start, end, bPlanned, all_events, TYPE_MONTH);
		}
	}
	

	/**
	 * Walks the days in order, keeping c one day ahead of the day being summed. A column is closed
	 * when the next day's calendarField value differs from curValue. tmpDuration gathers the open
	 * period, totalDuration gathers every day, and only positive sums are stored, so a missing key
	 * reads as 0 later.
	 */
	private void calculateStatistics(Date start, Date end, boolean bPlanned, Vector<CalendarEvent> [] all_events, int type) {
		GregorianCalendar c = new GregorianCalendar(TimeZone.getDefault());
		c.setTime(start);
		int numColumns = 0;
		HashMap<String, Integer> durForTable = (bPlanned) ? durForTablePlanned : durForTableActual;
		HashMap<Integer, Integer> totalDuration = (bPlanned) ? totalDurationPlanned : totalDurationActual;
		HashMap<Integer, Integer> tmpDuration = new HashMap<Integer, Integer>();
		ArrayList<String> headers = (bPlanned) ? tableHeadersPlanned : tableHeadersActual;
		headers.add(mActivity.getString(R.string.large_top_panel_Tasks));
		int calendarField = Calendar.DAY_OF_MONTH;
		if (type == TYPE_DAY) {
			calendarField = Calendar.DAY_OF_MONTH;
		} else if (type == TYPE_WEEK) {
			calendarField = Calendar.WEEK_OF_YEAR;
		} else {
			calendarField = Calendar.MONTH;
		}
		
		int curValue = c.get(calendarField);
		String prevStart = formatDate(mActivity, c);
		String currTime = null;
		// Each index i is one day starting at start, so all_events must hold one vector per
		// consecutive day.
		for (int i=0; i < all_events.length; ++i) {
			String dateString = formatDate(mActivity, c);
			c.add(Calendar.DAY_OF_MONTH, 1);
			HashMap<Integer, Integer> durations = getTasksDuration(all_events[i]);
			// For TYPE_DAY, DAY_OF_MONTH changes after every added day, so each day closes its own
			// column and the else branch is never reached.
			if (c.get(calendarField) != curValue) {
				if (type == TYPE_DAY) {
					for (Integer catID : durations.keySet()) {
						int duration = durations.get(catID);
						if (duration > 0) {
							durForTable.put(String.format(key_template, numColumns, catID), duration);
						}
					}
				} else {
					// For weeks and months, the closed column holds the days before day i. Day i,
					// the last day before the boundary, becomes the first day of the next column
					// through tmpDuration = durations.
					for (Integer catID : tmpDuration.keySet()) {
						int duration = tmpDuration.get(catID);
						if (duration > 0) {
							durForTable.put(String.format(key_template, numColumns, catID), duration);
						}
					}
				}
				tmpDuration = durations;
				curValue = c.get(calendarField);
				// Only true when the first day already ends its period; the header then reads from
				// the start date to itself.
				if (currTime == null) {
					currTime = prevStart;
				}
				
				if (type == TYPE_DAY) {
					headers.add(dateString);
				} else {
					// The header spans from the first day of the column to the previous day, which
					// matches the days summed in tmpDuration.
					headers.add(String.format("%s - %s", prevStart, currTime));
				}
				
				prevStart = dateString;
				++numColumns;
				// When the final day closed a period it sits alone in tmpDuration, so it gets its
				// own one-day column; otherwise it would be dropped.
				if (type != TYPE_DAY && i == all_events.length - 1) {
					headers.add(String.format("%s - %s", dateString, dateString));
					for (Integer catID : tmpDuration.keySet()) {
						int duration = tmpDuration.get(catID);
						if (duration > 0) {
							durForTable.put(String.format(key_template, numColumns, catID), duration);
						}
					}
					++numColumns;
				}
			} else {
				addPartDuration(tmpDuration, durations);
				// The last open period is written out here when the final day stays inside it;
				// a final day that opens a new period is written out above.
				if (i == all_events.length -1) {
					headers.add(String.format("%s - %s", prevStart, dateString));
					for (Integer catID : tmpDuration.keySet()) {
						int duration = tmpDuration.get(catID);
						if (duration > 0) {
							durForTable.put(String.format(key_template, numColumns, catID), duration);
						}
					}
					++numColumns;
				}
			}
			currTime = dateString;
			addPartDuration(totalDuration, durations);
		}
		
		// Closing label, so the header count is always the number of columns plus two.
		headers.add(mActivity.getString(R.string.Total));		
	}
	
	/**
	 * Pairs each planned event with the actual event whose getIsPlanned equals the planned id. The
	 * search runs from the end, so with several matches the last one wins. The match is removed so
	 * it cannot pair twice. Actual events left over are added with a null planned side. This
	 * relies on both arrays covering the same days so that planned[i] and actual[i] match.
	 */
	private void calculateStatisticsForPdf(Date start, Date end) {
		DbWork db = mActivity.getDB();
		// Category map kept in the field because formPdfFile looks up each row's colour and name
		// there.
		categories = db.getAllCategories();
		GregorianCalendar c = new GregorianCalendar(TimeZone.getDefault());
		c.setTime(start);
		
		Vector<CalendarEvent>[] planned = db.getTasksByDays(start, end, false, true);
		Vector<CalendarEvent>[] actual = db.getTasksByDays(start, end, false, false);
		
		ArrayList<CalendarEvent> tmpPlanned = new ArrayList<CalendarEvent>();
		ArrayList<CalendarEvent> tmpActual = new ArrayList<CalendarEvent>();

		for (int i=0; i < planned.length; ++i) {
			tmpPlanned.clear();
			tmpActual.clear();
			int numPlanned = planned[i].size();
			for (int j=0; j < numPlanned; ++j) {
				CalendarEvent evntPlanned = planned[i].get(j);
				int id = evntPlanned.getId();
				CalendarEvent evntActual = null;
				for (int k = actual[i].size() - 1; k >= 0; --k) {
					if (actual[i].get(k).getIsPlanned() == id) {
						evntActual = actual[i].remove(k);
						break;
					}
				}
				
				tmpPlanned.add(evntPlanned);
				tmpActual.add(evntActual);
			}
			
			// actual events without a matching planned event
			for (int j = actual[i].size() - 1; j >= 0; --j) {
				tmpPlanned.add(null);
				tmpActual.add(actual[i].get(j));
			}

			int numTotal = tmpPlanned.size();
			CompositeCalendarEvent [] dayEvents  = new CompositeCalendarEvent[numTotal];
			for (int j = 0; j < numTotal; ++j) {
				dayEvents[j] = new CompositeCalendarEvent(tmpPlanned.get(j), tmpActual.get(j));
			}
			allEvents.add(dayEvents);
		}
	}
	
	/**
	 * One row per category from the database, in the map's iteration order. Each row has
	 * headers.size() - 2 column cells, then a total cell; a key that is absent or not positive
	 * prints 0.
	 */
	private String formHtmlTable(boolean bPlanned) {
		HashMap<String, Integer> durForTable = (bPlanned) ? durForTablePlanned : durForTableActual;
		HashMap<Integer, Integer> totalDuration = (bPlanned) ? totalDurationPlanned : totalDurationActual;
		ArrayList<String> headers = (bPlanned) ? tableHeadersPlanned : tableHeadersActual;
		
		DbWork db = mActivity.getDB();
		StringBuffer ret = new StringBuffer("<html><body><table border=\"1\"><tr>");
		for (int i = 0; i < headers.size(); ++i) {
			ret.append("<td>");
			ret.append(headers.get(i));
			ret.append("</td>");
		}
		ret.append("</tr>");
		
		HashMap<Integer, Category> cats = db.getAllCategories();
		for (Integer catID : cats.keySet()) {
			ret.append("<tr>");
			Category cat = cats.get(catID);
			String row = String.format("<td>%s</td>", cat.name);
			int numSegments = headers.size() - 2;
			for (int i = 0; i < numSegments + 1; ++i) {
				if (i == numSegments) {
					if (totalDuration.containsKey(catID) && totalDuration.get(catID) > 0) {
						int dur = totalDuration.get(catID);
						row = String.format(timeFormat, row, dur / 60, dur % 60);
					} else {
						row = String.format("%s<td>0</td>", row);
					}
				} else {
					String key = String.format(key_template, i, catID);
					if (durForTable.containsKey(key) && durForTable.get(key) > 0) {
						int dur = durForTable.get(key);
						row = String.format(timeFormat, row, dur / 60, dur % 60);
					} else {
						row = String.format("%s<td>0</td>", row);						
					}
				}
			}
			ret.append(row);
			ret.append("</tr>");
		}
		
		ret.append("</table></body></html>");
		
		return ret.toString();
	}
	
	/**
	 * The first and last headers are quoted and the middle ones are written bare. Cells are
	 * separated by ";", and every row, the header row included, ends with "\r".
	 */
	private String formCsvFile(boolean bPlanned) {
		HashMap<String, Integer> durForTable = (bPlanned) ? durForTablePlanned : durForTableActual;
		HashMap<Integer, Integer> totalDuration = (bPlanned) ? totalDurationPlanned : totalDurationActual;
		ArrayList<String> headers = (bPlanned) ? tableHeadersPlanned : tableHeadersActual;
		
		DbWork db = mActivity.getDB();
		StringBuffer ret = new StringBuffer();
		int numHeaders = headers.size();
		for (int i = 0; i < numHeaders; ++i) {
			if (i == 0 || i == numHeaders - 1) {
				ret.append("\"");
			}
			ret.append(headers.get(i));
			if (i == 0 || i == numHeaders - 1) {
				ret.append("\"");
			}
			if (i < numHeaders - 1)
				ret.append(";");
		}
		ret.append("\r");
		
		HashMap<Integer, Category> cats = db.getAllCategories();
		for (Integer catID : cats.keySet()) {
			ret.append("\"");
			Category cat = cats.get(catID);
			ret.append(cat.name);
			ret.append("\";");
			// Same cell layout as the HTML table: one cell per column, then the total, which uses
			// the "\r" variants to end the row.
			int numSegments = headers.size() - 2;
			for (int i = 0; i < numSegments + 1; ++i) {
				if (i == numSegments) {
					if (totalDuration.containsKey(catID) && totalDuration.get(catID) > 0) {
						int dur = totalDuration.get(catID);
						ret.append(String.format(timeFormatCSVLast, dur / 60, dur % 60));
					} else {
						ret.append(timeCSVEmptyLast);
					}
				} else {
					String key = String.format(key_template, i, catID);
					if (durForTable.containsKey(key) && durForTable.get(key) > 0) {
						int dur = durForTable.get(key);
						ret.append(String.format(timeFormatCSV, dur / 60, dur % 60));
					} else {
						ret.append(timeCSVEmpty);						
					}
				}
			}
		}
		
		return ret.toString();
	}
	

	/**
	 * Sums getDuration per category id for one day; an empty day gives an empty map.
	 */
	private HashMap<Integer, Integer> getTasksDuration(Vector<CalendarEvent> dayEvents) {
		HashMap<Integer, Integer> ret = new HashMap<Integer, Integer>();
		
		for (CalendarEvent event : dayEvents) {
			Integer dur = ret.get(event.getCategoryId());
			if (dur == null) {
				dur = event.getDuration();
			} else {
				dur += event.getDuration();
			}
			ret.put(event.getCategoryId(), dur);
		}
		
		return ret;
	}
	

	/**
	 * Adds partDuration into allDuration in place, inserting ids not yet present; partDuration is
	 * left unchanged.
	 */
	private void addPartDuration(HashMap<Integer, Integer> allDuration, HashMap<Integer, Integer> partDuration) {
		for (Integer catID : partDuration.keySet()) {
			if (allDuration.containsKey(catID)) {
				allDuration.put(catID, allDuration.get(catID) + partDuration.get(catID));
			} else {
				allDuration.put(catID, partDuration.get(catID));
			}
		}
	}
	

	private String formatDate(Context context, Calendar c) {
		return formatDate(context, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * month is Calendar's zero-based month, used as the index into Constants.EXPORT_DATA_MONTHS or
	 * passed to MonthConstants. The result reads as month name, day, a comma, then year.
	 */
	private String formatDate(Context context, int year, int month, int day) {
		return new StringBuilder().append(is_russian_version?Constants.EXPORT_DATA_MONTHS[month]:MonthConstants.getShortMonthName(context, month)).append(" ")
		 .append(day).append(", ").append(year).toString();
	}
	

	
	/**
	 * The page has a 50 bottom margin and bodyBottom is the body height. The first page starts its
	 * body at 80 to leave room for the image banner and title, and later pages start at 38.
	 */
	private Document formPdfFile(Date start, Date end) {
		
		GregorianCalendar c = new GregorianCalendar(TimeZone.getDefault());
		pageDimensions = new PageDimensions(PageSize.A4, PageOrientation.LANDSCAPE);
		pageDimensions.setMargins(0, 0, 0, 50);
		bodyBottom = pageDimensions.getBody().getBottom() - pageDimensions.getBody().getTop();
		currentY = 0;
		Document objDocument = new Document();
		objDocument.setCreator(mActivity.getString(R.string.app_name));
	    objDocument.setAuthor(mActivity.getString(R.string.app_name));
	    objDocument.setTitle(mActivity.getString(R.string.settings_statistics_email_subject));
	   
	    addNewPage(objDocument, 80);
	    InputStream is = mActivity.getResources().openRawResource(R.drawable.pdf_top);
	    byte[] byteArray = streamToBytes(is);
	   
	    try {
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	    Image objImage = new Image(byteArray, 0, 0, 1);
	   
	    c.setTime(end);
	    // The end date is treated as exclusive, so the title shows the day before it; when that
	    // equals the start the title shows a single date.
	    c.add(Calendar.DAY_OF_MONTH, -1);
	    String to = formatDate(mActivity, c);
	    c.setTime(start);
	    String from = formatDate(mActivity, c);
	    
	    // header
	    currentPage.getElements().add(objImage);
	   
	    // The formatted dates are compared to choose the single-date title.
	    if (to.equals(from))
	    	currentPage.getElements().add(new Label(new StringBuilder().append(is_russian_version?"Schedule Planner Report":mActivity.getString(R.string.export_data_pdf_header)).append(" (").append(from).append(")").toString(), 120, 20, 700, 24, font, 24, new RgbColor(240, 240, 240)));
	    else {
	    	currentPage.getElements().add(new Label(new StringBuilder().append(is_russian_version?"Schedule Planner Report":mActivity.getString(R.string.export_data_pdf_header)).append(" (").append(from).append(" - ").append(to).append(")").toString(), 120, 20, 700, 24, font, 24, new RgbColor(240, 240, 240)));
	    }

	    // c was last set to start above, and it is advanced once per day array so dateString
	    // follows allEvents.
	    calculateStatisticsForPdf(start, end);
		for (CompositeCalendarEvent [] dayEvents :  allEvents) {
			String dateString = formatDate(mActivity, c);
			// Checked before each day header and again before each row. A row that starts a new
			// page repeats the date header without the column titles.
			if (currentY > bodyBottom){
				addNewPage(objDocument, 38);
			}
			// Column titles are drawn only above the first day; indexOf compares arrays by
			// identity, so only the first array matches.
			addHeader(dateString, allEvents.indexOf(dayEvents) ==0);

			for (CompositeCalendarEvent compositeEvent : dayEvents) {
				CalendarEvent planned = compositeEvent.planned;
				CalendarEvent actual = compositeEvent.actual;
				if (currentY > bodyBottom){
					addNewPage(objDocument, 38);
					addHeader(dateString, false);
				}
				// The category comes from the planned event when there is one, otherwise from the
				// actual event. An id missing from the map falls back to a calendar category drawn
				// in Constants.CALENDARS_CATEGORY_COLOR.
				Category cat = categories.get((planned != null) ? planned.getCategoryId() : actual.getCategoryId());
				if (cat == null) {
					cat = new Category(Integer.MIN_VALUE, mActivity.getString(R.string.category_calendars), Constants.CALENDARS_CATEGORY_COLOR);
				}
				
				// description
				
				currentPage.getElements().add(new Label((planned != null) ? planned.getDescription() : actual.getDescription(), 40, currentY, 240, 16, font, 16, new RgbColor(36, 36, 36)));
				// category
				RgbColor catColor = new RgbColor(cat.red, cat.green, cat.blue);
				currentPage.getElements().add(new Rectangle(320, currentY, 16, 16, RgbColor.getWhite(), catColor));
				
				currentPage.getElements().add(new Label(cat.name, 345, currentY, 85, 16, fontItalic, 15, new RgbColor(79, 79, 79)));
				
				setup3LinesTask(planned, actual);
				// Fixed row height of 44; the next row and the page-break check both use the new
				// value.
				currentY += 44;
				
			}
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
	
		return objDocument;
	}

	/**
	 * Reads 1024-byte chunks until read returns -1. An IOException ends the loop quietly, and the
	 * bytes read so far are returned.
	 */
	private static byte[] streamToBytes(InputStream is) {
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);

		byte[] buffer = new byte[1024];

		int len;

		try {
			while ((len = is.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
			}
		} catch (java.io.IOException e) {
		}

		return os.toByteArray();
	}
	
    /**
     * A null planned side is replaced by a new CalendarEvent so the validity getters can still be
     * called on it. Columns sit at x 445 for start, 540 for end, 632 for the planned duration box
     * and 712 for the actual duration box. Any invalid time prints the time_invalid string
     * instead.
     */
    public void setup3LinesTask(CalendarEvent planned, CalendarEvent actual) {
    	if (planned == null)
    		planned = new CalendarEvent();
    	
        long lStartDate = planned.getStartDate();
        long lEndDate = planned.getEndDate();

        TimeZone gmtTime = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(gmtTime);
        
        String formatString = "hh:mm a";
        // Follows the device's 12- or 24-hour setting for the start and end labels.
        if (DateFormat.is24HourFormat(mActivity))
        	formatString = "kk:mm";


        if (planned.getStartValid()) {
	        // 2. Start Time
        	calendar.setTimeInMillis(lStartDate);
        	currentPage.getElements().add(new Label(DateFormat.format(formatString, calendar.getTime()).toString(), 445, currentY, 110, 16, font, 15, new RgbColor(79, 79, 79)));
        } else {
            currentPage.getElements().add(new Label(mActivity.getString(R.string.time_invalid), 445, currentY, 110, 16, font, 15, new RgbColor(79, 79, 79)));
        }
        // 3. End Time
        if (planned.getEndValid()) {
        	calendar.setTimeInMillis(lEndDate);
        	currentPage.getElements().add(new Label(DateFormat.format(formatString, calendar.getTime()).toString(), 540, currentY, 70, 16, font, 15, new RgbColor(79, 79, 79)));
       }
        else{
            currentPage.getElements().add(new Label(mActivity.getString(R.string.time_invalid), 540, currentY, 70, 16, font, 15, new RgbColor(79, 79, 79)));
        }  

	    currentPage.getElements().add(new Rectangle(632, currentY, 80, 60, 0, new RgbColor(233, 236, 237)));
	    if (planned.getStartValid() && planned.getEndValid())
	    	currentPage.getElements().add(new Label(calculateDuration(planned), 640, currentY, 60, 16, font, 15));
	    else
	    	currentPage.getElements().add(new Label(mActivity.getString(R.string.time_invalid), 635, currentY, 60, 16, font, 15, new RgbColor(79, 79, 79)));
	    
	    currentPage.getElements().add(new Rectangle(712, currentY, 88, 60, 0, new RgbColor(221, 224, 226)));
	    if (actual == null || !actual.getStartValid() || !actual.getEndValid())
	    	currentPage.getElements().add(new Label(mActivity.getString(R.string.time_invalid), 730, currentY, 60, 16, fontBold, 15, new RgbColor(79, 79, 79)));
	    else
	    	currentPage.getElements().add(new Label(calculateDuration(actual), 730, currentY, 60, 16, fontBold, 15));
    }
    
    /**
     * Uses only the local hour and minute of each end, so the result is a time-of-day difference
     * from 00:00 to 23:59. For 22:30 to 01:15, minutes give -15, then 45 with one hour borrowed;
     * hours give 1 - 22 - 1 = -22, then 2 after adding 24, which prints as 02:45.
     */
    private String calculateDuration(CalendarEvent event) {
    	long lStartDate = event.getStartDate();
        long lEndDate = event.getEndDate();
        
        TimeZone gmtTime = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(gmtTime);
        calendar.setTimeInMillis((long)lEndDate);
        int endHour = calendar.get(Calendar.HOUR_OF_DAY);
        int endMinute = calendar.get(Calendar.MINUTE);
        
        calendar.setTimeInMillis((long)lStartDate);
        int startHour = calendar.get(Calendar.HOUR_OF_DAY);
        int startMinute = calendar.get(Calendar.MINUTE);
        
        int dMinutes = endMinute - startMinute;
        int dHours = endHour - startHour;
        if(dMinutes < 0){
            dMinutes += 60;
            dHours--;
        }
        if(dHours < 0){
            dHours += 24;
        }
        String duration = String.format("%02d:%02d",dHours,dMinutes);
        return duration;
    }

    /**
     * Draws the date label and, for the first day, the column titles with the two shaded boxes
     * raised 6 to line up with them. It then draws a rule 22 below and moves currentY down 38.
     */
    private void addHeader(String dateString, boolean is_first){
        // top
	    currentPage.getElements().add(new Label(dateString, 40, currentY, 240, 20, fontBold, 20, new RgbColor(98, 98, 98)));
	    if(is_first){

            currentPage.getElements().add(new Label(dateString, 40, currentY, 240, 20, fontBold, 20, new RgbColor(98, 98, 98)));
        	currentPage.getElements().add(new Label(is_russian_version?"Category":mActivity.getString(R.string.popup_arrange_category), 320, currentY, 110, 20, font, 18, new RgbColor(45, 45, 45)));
        	currentPage.getElements().add(new Label(is_russian_version?"Start Time":mActivity.getString(R.string.popup_arrange_start), 445, currentY, 110, 20, font, 18, new RgbColor(45, 45, 45)));
        	currentPage.getElements().add(new Label(is_russian_version?"End Time":mActivity.getString(R.string.popup_arrange_end), 540, currentY, 110, 20, font, 18, new RgbColor(45, 45, 45)));
        	
        	currentPage.getElements().add(new Rectangle(632, currentY - 6, 80, 60, 0, new RgbColor(233, 236, 237)));
        	currentPage.getElements().add(new Rectangle(712, currentY - 6, 88, 60, 0, new RgbColor(221, 224, 226)));
        	
        	currentPage.getElements().add(new Label(is_russian_version?"Planned":mActivity.getString(R.string.settings_statistics_planned), 640, currentY, 85, 20, font, 18, new RgbColor(45, 45, 45)));
        	currentPage.getElements().add(new Label(is_russian_version?"Actual":mActivity.getString(R.string.settings_statistics_actual), 730, currentY, 85, 20, font, 18, new RgbColor(45, 45, 45)));        			
        }    

        currentPage.getElements().add(new Line(40, currentY + 22, 800, currentY + 22, new RgbColor(178, 178, 178)));
	    currentY += 38;
    }
    
    /**
     * The new page becomes the target of every later add and is appended to the document at once;
     * bodyTop is the y where content starts.
     */
    private void addNewPage(Document document, int bodyTop){
        currentPage = new Page(pageDimensions);
        currentY = bodyTop;
        document.getPages().add(currentPage);
    }
}
