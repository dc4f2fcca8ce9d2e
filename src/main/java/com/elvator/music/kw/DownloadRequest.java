package com.elvator.music.kw;

/**
 * What one download needs: the media link, the title, the file name and the package whose
 * download folder receives it. KWMainActivity and MusicPlayMenu read the same four values under
 * two sets of names (getUri/getName/getPackageName and getDownloadUrl/getTitle/getSavePath); the
 * package name is what both hand on to CacheUtil and DownloadTask as the place to save.
 */
public final class DownloadRequest {
	private final String url;
	private final String name;
	private final String fileName;
	private final String packageName;

	public DownloadRequest(String url, String name, String fileName, String packageName) {
		this.url = url;
		this.name = name;
		this.fileName = fileName;
		this.packageName = packageName;
	}

	public String getUri() {
		return url;
	}

	public String getDownloadUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSavePath() {
		return packageName;
	}
}
