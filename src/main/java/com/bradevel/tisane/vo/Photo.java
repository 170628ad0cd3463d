/*
 * Plain holder for one photo record: an id, a recipe id, a file path, an upload status and a type,
 * with recipeId and uploadStatus starting at 0 and no logic beyond getters and setters.
 */
package com.bradevel.tisane.vo;

public class Photo {
	private int photoId;
	private int recipeId = 0;
	private String photoPath;
	private int uploadStatus = 0;
	private int type;

	public int getPhotoId() {
		return photoId;
	}

	public void setPhotoId(int photoId) {
		this.photoId = photoId;
	}

	public int getRecipeId() {
		return recipeId;
	}

	public void setRecipeId(int recipeId) {
		this.recipeId = recipeId;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public int getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}
}
