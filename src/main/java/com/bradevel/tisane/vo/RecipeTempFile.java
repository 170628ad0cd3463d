/*
 * Describes one file row that is queued for upload and tied to a recipe. The static builder fills
 * an instance from a SQLite cursor row. toParamMap produces the matching column-to-value map for
 * writing it back, leaving out id and null fields. recipeinfo forms a short display text from the
 * type label and the recipe code.
 */
package com.bradevel.tisane.vo;

import android.database.Cursor;

import com.bradevel.tisane.dao.SqliteDataDao;
import com.bradevel.tisane.util.ParamMap;

public class RecipeTempFile {
	/**
	 * Column names are matched case-insensitively; the int column "oss" becomes true only when it
	 * holds 1, "datas" is read as a blob, and recipe_code is assigned directly, so the trim in its
	 * setter is skipped here.
	 */
	public static SqliteDataDao.CursorToVo<RecipeTempFile> builder = new SqliteDataDao.CursorToVo<RecipeTempFile>() {
		@Override
		public RecipeTempFile build(Cursor cursor) {
			RecipeTempFile file = new RecipeTempFile();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				if (cursor.getColumnName(i).equalsIgnoreCase("id"))
					file.setId(cursor.getInt(i));
				else if (cursor.getColumnName(i).equalsIgnoreCase("type"))
					file.setType(cursor.getInt(i));
				else if (cursor.getColumnName(i).equalsIgnoreCase("recipe_scan_id"))
					file.setRecipe_scan_id(cursor.getInt(i));
				else if (cursor.getColumnName(i).equalsIgnoreCase(
						"date_lastupload"))
					file.setDate_lastupload(cursor.getString(i));
				else if (cursor.getColumnName(i).equalsIgnoreCase("date_create"))
					file.setDate_create(cursor.getLong(i));
				else if (cursor.getColumnName(i).equalsIgnoreCase("status"))
					file.setStatus(cursor.getString(i));
				else if (cursor.getColumnName(i).equalsIgnoreCase("error"))
					file.setError(cursor.getInt(i));
				else if (cursor.getColumnName(i).equalsIgnoreCase("url_base"))
					file.setUrl_base(cursor.getString(i));
				else if (cursor.getColumnName(i).equalsIgnoreCase("image_url"))
					file.setImage_url(cursor.getString(i));
				else if (cursor.getColumnName(i).equalsIgnoreCase("url"))
					file.setUrl(cursor.getInt(i));
				else if (cursor.getColumnName(i).equalsIgnoreCase("recipe_code"))
					file.recipe_code = cursor.getString(i);
				else if (cursor.getColumnName(i).equalsIgnoreCase("oss"))
					file.setOss(cursor.getInt(i) == 1);
				else if (cursor.getColumnName(i).equalsIgnoreCase("filename"))
					file.setFilename(cursor.getString(i));
				else if (cursor.getColumnName(i).equalsIgnoreCase("datas"))
					file.setDatas(cursor.getBlob(i));
			}
			return file;
		}
	};

	private Integer id;
	private Integer type; // //1补充处方，2退费单，3整单付款，4，复核单，5侧标拍照
	private Integer recipe_scan_id;
	private String date_lastupload;
	private Long date_create;
	private String status;
	public static final String status_fail = "失败";
	public static final String status_uploading = "上传中";
	public static final String status_success = "成功";

	/**
	 * Public, static and not final, so one shared value of 10 applies to every instance and can be
	 * changed at run time.
	 */
	public static int max_error_time = 10;
	private int error;
	private String filename;
	private int url;
	private String url_base;
	private String recipe_code;
	private String image_url;
	private boolean oss;
	private byte[] datas;

	/**
	 * Keys use the same names the builder reads, so a row written from this map can be read back
	 * by the builder. error, url and oss are primitives and are always kept; for example, an
	 * instance with only type 4 set yields type=4, error=0, url=0 and oss=0.
	 */
	public ParamMap toParamMap() {
		ParamMap cv = new ParamMap();
		cv.put("type", type);
		cv.put("recipe_scan_id", recipe_scan_id);
		cv.put("date_lastupload", date_lastupload);
		cv.put("date_create", date_create);
		cv.put("status", status);
		cv.put("error", error);
		cv.put("url_base", url_base);
		cv.put("image_url", image_url);
		cv.put("url", url);
		cv.put("recipe_code", recipe_code);
		cv.put("oss", oss ? 1 : 0);
		cv.put("filename", filename);
		cv.put("datas", datas);
		// Null entries are removed while looping over a copied array of keys, not over the live
		// key set.
		String[] keys = cv.keySet().toArray(new String[cv.size()]);
		for (String key : keys) {
			if (cv.get(key) == null)
				cv.remove(key);
		}
		return cv;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getDate_lastupload() {
		return date_lastupload;
	}

	public void setDate_lastupload(String date_lastupload) {
		this.date_lastupload = date_lastupload;
	}

	public Long getDate_create() {
		return date_create;
	}

	public void setDate_create(Long date_create) {
		this.date_create = date_create;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getRecipe_scan_id() {
		return recipe_scan_id;
	}

	public void setRecipe_scan_id(Integer recipe_scan_id) {
		this.recipe_scan_id = recipe_scan_id;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public int getUrl() {
		return url;
	}

	public void setUrl(int url) {
		this.url = url;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getRecipe_code() {
		return recipe_code;
	}

	public void setRecipe_code(String recipe_code) {
		// Trims surrounding whitespace, so " R01 " is stored as "R01"; null is kept as null.
		this.recipe_code = recipe_code == null ? null : recipe_code.trim();
	}

	public String getUrl_base() {
		return url_base;
	}

	public void setUrl_base(String url_base) {
		this.url_base = url_base;
	}

	public boolean isOss() {
		return oss;
	}

	public void setOss(boolean oss) {
		this.oss = oss;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public byte[] getDatas() {
		return datas;
	}

	public void setDatas(byte[] datas) {
		this.datas = datas;
	}

	/**
	 * Builds the label, then a space, then recipe_code. Types 4, 9, 21 and -1 have fixed labels,
	 * while null or any other type gives an empty label; for example, type 2 with code "A1" yields
	 * " A1". A null recipe_code is appended as the text "null".
	 */
	public String recipeinfo() {
		return new StringBuilder()
				.append(type == null ? ""
						: type == 4 ? "复核" : type == 9 ? "包装"
								: type == 21 ? "另包拍照"
										: type == -1 ? "收膏拍照" : "")
				.append(" ").append(this.recipe_code).toString();
	}
}
