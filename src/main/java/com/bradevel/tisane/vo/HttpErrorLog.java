/*
 * Records failed HTTP requests as rows of the "http_err_log" SQLite table and reads them back.
 * log_error builds an instance from the url, the error text, the current time and, when a session
 * employee exists, that employee's id and name. It then converts the instance with toContentValues
 * and inserts it through SqliteDataDao. The static builder goes the other way and turns one cursor
 * row into an instance.
 */
package com.bradevel.tisane.vo;

import android.content.ContentValues;
import android.database.Cursor;

import com.bradevel.tisane.dao.SqliteDataDao;
import com.bradevel.tisane.util.SessionModel;

import java.util.Date;

public class HttpErrorLog {
	/**
	 * Walks every column of the cursor's current row and matches names case-insensitively, so "ID"
	 * and "id" both fill id; unmatched columns are ignored, and fields whose column is absent stay
	 * null.
	 */
	public static SqliteDataDao.CursorToVo<HttpErrorLog> builder = new SqliteDataDao.CursorToVo<HttpErrorLog>() {
		@Override
		public HttpErrorLog build(Cursor cursor) {
			HttpErrorLog log = new HttpErrorLog();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				if (cursor.getColumnName(i).equalsIgnoreCase("id")) {
					log.setId(cursor.getLong(i));
				} else if (cursor.getColumnName(i).equalsIgnoreCase("ei")) {
					log.setEi(cursor.getInt(i));
				} else if (cursor.getColumnName(i).equalsIgnoreCase("en")) {
					log.setEn(cursor.getString(i));
				} else if (cursor.getColumnName(i).equalsIgnoreCase("url")) {
					log.setUrl(cursor.getString(i));
				} else if (cursor.getColumnName(i).equalsIgnoreCase("error")) {
					log.setError(cursor.getString(i));
				} else if (cursor.getColumnName(i).equalsIgnoreCase("time")) {
					// time is held as epoch milliseconds; checking isNull first makes a null
					// column give a null Date instead of one built from getLong.
					if (cursor.isNull(i)) {
						log.setTime(null);
					} else {
						Date date = new Date();
						date.setTime(cursor.getLong(i));
						log.setTime(date);
					}
				}
			}
			return log;
		}
	};

	private Long id;
	private Integer ei;
	private String en;
	private String url;
	private String error;
	private Date time;

	/**
	 * Writes every field except id. time must be set beforehand, since time.getTime() is called on
	 * it directly.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("ei", ei);
		cv.put("en", en);
		cv.put("url", url);
		cv.put("error", error);
		cv.put("time", time.getTime());
		return cv;
	}

	/**
	 * ei and en stay null when the session has no employee, so the row is still inserted without
	 * them; time is taken at the moment of the call.
	 */
	public static void log_error(String url, String error) {
		HttpErrorLog log = new HttpErrorLog();
		if (SessionModel.getInstant().employee != null) {
			log.setEi(SessionModel.getInstant().employee.getEmployeeId());
			log.setEn(SessionModel.getInstant().employee.getEmployeeName());
		}
		log.setError(error);
		log.setTime(new Date());
		log.setUrl(url);
		SqliteDataDao.insert("http_err_log", log.toContentValues());
	}

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the en
	 */
	public String getEn() {
		return en;
	}

	/**
	 * @param en
	 *            the en to set
	 */
	public void setEn(String en) {
		this.en = en;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the time
	 */
	public Date getTime() {
		return time;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * @return the ei
	 */
	public Integer getEi() {
		return ei;
	}

	/**
	 * @param ei
	 *            the ei to set
	 */
	public void setEi(Integer ei) {
		this.ei = ei;
	}

	/**
	 * @return the error
	 */
	public String getError() {
		return error;
	}

	/**
	 * @param error
	 *            the error to set
	 */
	public void setError(String error) {
		this.error = error;
	}

}
