/*
 * Holds the fields of one download task row and turns them into a list label, a status, progress
 * and time description, and a spoken summary. Status text, percentages and time formatting come
 * from the owning activity.
 */
package com.elvator.music.downloadmanager;

import com.elvator.common.CommandItem;
import com.elvator.music.MediaScanner;
import com.elvator.music.tv.R;

final class DownloadTaskItem extends CommandItem {
	final DownloadMainActivity activity;
	
	public int taskId;
	public String fileName;
	public long totalSize;
	public long downloadedSize;
	public int status;
	public long startTime;
	public String savePath;
	public String sourceUrl;
	public int rank;
	public String tempPath;

	public DownloadTaskItem(DownloadMainActivity activity,int taskId, String fileName, int status,
                            int rank, long totalSize, long downloadedSize, long startTime,
                            String savePath, String tempPath, String sourceUrl) {
		this.activity = activity;
		this.taskId = taskId;
		this.fileName = fileName;
		this.status = status;
		this.rank = rank;
		this.totalSize = totalSize;
		this.downloadedSize = downloadedSize;
		this.startTime = startTime;
		this.savePath = savePath;
		this.tempPath = tempPath;
		this.sourceUrl = sourceUrl;
	}

	protected String getItem() {
		// A null or empty name falls back to the placeholder label; otherwise the name and
		// formatted total size are joined by "--", e.g. "a.mp3--" followed by the size text.
		return fileName != null && fileName.length() > 0 ? fileName + "--" + MediaScanner.formatSize(activity, totalSize) : "<未知文件>";
	}
	
    private String getStatusText() {
    	// Any status code outside 1, 2, 4, 8 and 16 leaves this null, and callers concatenate the
    	// result as it is.
    	String statusText = null;

        // status codes: 1/2 downloading, 4 paused, 8 finished, 16 failed
        switch (status) {
        case 1:
        case 2:
        	statusText = activity.getString(R.string.download_downloading_status);
            break;
        case 4:
        	statusText = activity.getString(R.string.download_pause_status);
            break;
        case 8:
        	statusText = activity.getString(R.string.download_finish_status);
            break;
        case 16:
        	statusText = activity.getString(R.string.download_failed_status);
            break;
        }
        
        return statusText;
    }
	
	protected String getDescription() {
		// The activity computes the percentage from totalSize and downloadedSize, and the three
		// parts are separated by three spaces.
		return this.getStatusText() + "   " + activity.percent(this.totalSize, this.downloadedSize) +
				"%   " + activity.formatTime(activity, this.startTime);
	}

	@Override
	protected String getSpeakString() {
		StringBuilder sb = new StringBuilder();
		sb.append(fileName)
		.append(",[n2]文件大小:")
		.append(MediaScanner.formatSize(activity, totalSize))
		.append(",").append(this.getStatusText());
		// The downloaded percentage is spoken for every status except finished (8).
		if (status != 8) {
			sb.append(",已下载").append(activity.percent(this.totalSize, this.downloadedSize)).append("%");
		}
		sb.append(",下载时间:").append(activity.formatTime(activity, this.startTime));
		
		return sb.toString();
	}

}
