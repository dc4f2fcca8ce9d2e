/*
 * Keeps a list of deleted time ranges for one audio file and maps playback positions between the
 * original track and its edited view. markPosition takes two calls. The first stores a start mark,
 * and the second closes the range and opens a menu to preview, delete, save or clear it. Deleted
 * ranges build up in segments. saveClip then asks for a file name and, in a background task,
 * saveSegments copies the source's audio samples while seeking past each deleted range. Positions
 * are in milliseconds: saveSegments multiplies them by 1000 to compare with sample times in
 * microseconds.
 */
package com.elvator.music.clip;

import android.annotation.SuppressLint;
import android.media.MediaExtractor;
import android.os.Environment;
import android.text.InputType;

import com.elvator.common.CommandItem;
import com.elvator.common.DataItem;
import com.elvator.music.MusicManager;
import com.elvator.music.MusicPlayUI;
import com.elvator.music.source.TimeSegment;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputDialog.IInputHandler;
import com.elvator.support.app.Validator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClipEditor {

	/**
	 * startPosition is the pending start mark, or -1 when there is none. selectedEnd holds the far
	 * end once a range is closed, and both are reset to -1 together.
	 */
	int startPosition = -1, selectedEnd;
	/**
	 * Deleted ranges are kept in the order they were deleted, not sorted; saveSegments sorts its
	 * own copy.
	 */
	final List<TimeSegment> segments = new ArrayList<TimeSegment>();
	final String sourcePath;
	
	public ClipEditor(String path) {
		sourcePath = path;
	}

	/**
	 * Subtracts the length of every deleted range that ends at or before the running time. For one
	 * range with end 8000 and length 2000, 9000 maps to 7000 and 7500 is unchanged. These are the
	 * same steps as toEditedPosition.
	 */
	public final int toTrimmedPosition(int originalTimeMills) {
		int time = originalTimeMills;
		
		for (int index=0; index<segments.size(); index++) {
			TimeSegment seg = segments.get(index);
			if (time >= seg.getEnd()) {
				time -= seg.getLength();
			}
		}
		
		return time;
	}
	
	/**
	 * Returns the first range in list order whose getOrder to getWeight span holds the time, with
	 * both ends inclusive, or null when none does.
	 */
	public final TimeSegment segmentAt(int originalTimeMills) {
		TimeSegment seg;
		
		for (int index=0; index<segments.size(); index++) {
			seg = segments.get(index);
			if (seg.getOrder() <= originalTimeMills 
					&& originalTimeMills <= seg.getWeight()) {
				return seg;
			}
		}
		
		return null;
	}
	
	/**
	 * Each range's end is compared with the time already reduced by earlier ranges, so the result
	 * depends on the order of the list.
	 */
	public final int toEditedPosition(int originalTimeMills) {
		int time = originalTimeMills;
		for (TimeSegment seg : segments) {
			if (time >= seg.getEnd()) {
				time -= seg.getLength();
			}
		}
		
		return time;
	}

	/**
	 * Walks the ranges from last to first and adds a range's length whenever the running time is
	 * at or past its start. With one range of start 5000 and length 2000, edited 6000 becomes 8000
	 * and 4000 stays 4000.
	 */
	public final int toOriginalPosition(int editedTimeMills) {
		int time = editedTimeMills;
		
		for (int index=segments.size()-1; index>=0; index--) {
			TimeSegment seg = segments.get(index);
			if (time >= seg.getStart()) {
				time += seg.getLength();
			}
		}
		
		return time;
	}
	
	public final boolean isStartMarked() {
		return startPosition != -1;
	}

	/**
	 * The first call with no pending mark only stores the position. The second call checks the
	 * distance, orders the two ends and opens the action menu.
	 */
	public final void markPosition(final MusicPlayUI ui, int editedCurrentPosition) {
		if (startPosition == -1) {
			startPosition = editedCurrentPosition;
			Fusion.syncForceTTS("");
			return;
		}
		
		int endPosition = editedCurrentPosition;
		
		// Ranges shorter than 200 are refused and the start mark is kept, so the next call is
		// measured against the same start.
		if (Math.abs(endPosition - startPosition) < 200) {
			Fusion.syncTTS("结束点和起始点距离太小！");
			return;
		}
		
		// A mark made backwards is swapped so startPosition is always the smaller end: start 9000
		// and end 4000 give the range 4000 to 9000.
		if (endPosition < startPosition) {
			selectedEnd = startPosition;
			startPosition = endPosition;
		} else {
			selectedEnd = endPosition;
		}
		
		// The menu actions read startPosition and selectedEnd when an item is chosen, not when the
		// menu opens.
		ClipListDialog.open(ui, "", new ClipMenuPage() {

			@Override
			public void onMenuItemSelected(final ClipListDialog dialog,
					CommandItem cmd) {
				switch (cmd.cmdStrId) {
				// Preview passes both edited ends and their original positions. The dialog stays
				// open and the marks stay set.
				case 0:
					/*试听*/
					TimeSegment seg = new TimeSegment(startPosition, selectedEnd,
							toOriginalPosition(startPosition),
							toOriginalPosition(selectedEnd));
					
					ui.onPlayAt(seg, dialog);
					return;
				// Delete converts the marks back to original positions through the ranges deleted
				// so far, stores the new range, clears both marks, and falls through to the
				// dismiss below.
				case 1:
					/*删除*/
					seg = new TimeSegment(startPosition, selectedEnd, 
							toOriginalPosition(startPosition),
							toOriginalPosition(selectedEnd));
					segments.add(seg);
					
					ui.onItemDeleted(seg);
					startPosition = -1;
					selectedEnd = -1;
					break;
				case 2:
					/*清除标记*/
					startPosition = selectedEnd = -1;
					Fusion.syncTTS("");
					break;
				// Save builds the range now but dismisses only once a name is accepted. The name
				// is checked against the 音乐修剪 folder under external storage, and the marks stay
				// set.
				case 3:
					/*保存*/
					final TimeSegment clipSeg = new TimeSegment(startPosition, selectedEnd, 
							toOriginalPosition(startPosition),
							toOriginalPosition(selectedEnd));
					// ext keeps the dot, so "song.mp3" gives ".mp3".
					final String ext = sourcePath.substring(sourcePath.lastIndexOf("."));
					promptFileName(ui, sourcePath, new File(Environment.getExternalStorageDirectory(),
							"音乐修剪"), new IInputHandler() {
						@Override
						public void onInput(String input) {
							dialog.dismiss();
							// The handler receives the text as typed, so the extension is appended
							// here as well.
							if (!input.endsWith(ext)) {
								input += ext;
							}
							ui.saveClip(input, clipSeg);
						}
					});
					return;
				}
				
				// Reached by cases 1 and 2 and by unknown command ids; cases 0 and 3 return before
				// it.
				dialog.dismiss();
			}

			@Override
			public String getTitle() {
				return "操作菜单界面";
			}

			@Override
			public void fillItems(List<DataItem> items) {
				// Items are added as preview, delete, save, clear, so the display order differs
				// from the id order.
				items.add(new CommandItem(0, MusicManager.getInstance().isInitialized() ? "" : ""));
				items.add(new CommandItem(1, ""));
				items.add(new CommandItem(3, ""));
				items.add(new CommandItem(2, ""));
			}
		});
	}

	/**
	 * With no deleted range, this only speaks a notice, which also ensures saveSegments finds at
	 * least one range. The chosen name is resolved in the same directory for the existence check,
	 * the background write and the media scan.
	 */
	public final void saveClip(final MusicPlayUI ui, final String path) {
		if (segments.isEmpty()) {
			Fusion.syncTTS("没有需要保存的操作！");
			return;
		}
		
		int lastIndex = path.lastIndexOf(".");
		final String ext = path.substring(lastIndex);
		
		promptFileName(ui, path, new File(Environment.getExternalStorageDirectory(), ""), new IInputHandler() {

			@Override
			public void onInput(String input) {
				if (!input.endsWith(ext)) {
					input += ext;
				}
				
				final String fileName = input;
				AsyncTaskDialog.open(ui, null, "", new IAsyncTask() {
					
					File dir = new File(Environment.getExternalStorageDirectory(), "");

					@Override
					public Integer doInBackground(AsyncTaskDialog dlg) {
						if (!dir.isDirectory()) {
							dir.mkdir();
						}
						File of = new File(dir, fileName);
						// The result code is 200 when saveSegments reports success and -1
						// otherwise.
						return saveSegments(path, of.getAbsolutePath()) ? 200 : -1;
					}

					@Override
					public boolean onSuccess() {
						Fusion.syncTTS("文件已保存至储存卡、音乐修剪目录");
						File of = new File(dir, fileName);
						
						// Passes the written file to the media scanner.
						MediaUtils.scanMediaFile(ui, of.getAbsolutePath());
						return true;
					}

					@Override
					public boolean onFail(int errorCode) {
						return false;
					}

					@Override
					public void onCanceled() {}
				});
			}
		});
	}

	
	/** dir is the folder that the file will be written to: a name taken there is refused. */
	final void promptFileName(final MusicPlayUI ui, final String path, final File dir,
			final IInputHandler handler) {
		// isValid appends the same extension, so the existence check tests the name that will
		// actually be written. The handler still gets the raw text.
		int lastIndex = path.lastIndexOf(".");
		final String ext = path.substring(lastIndex);
		
		InputDialog.openInput(ui, "请输入需要保存的文件名", null, null, 
				InputType.TYPE_CLASS_TEXT, new Validator() {
			
			@Override
			public String isValid(String input) {
				// Empty input is refused before any file is checked.
				if (Fusion.isEmpty(input)) {
					return "输入内容不能为空";
				}
				
				if (!input.endsWith(ext)) {
					input += ext;
				}
				
				File of = new File(dir, input);
				if (!of.exists())
					return null;
				else
					return "此文件名已经存在，请重新输入";
			}
			
			@Override
			public int getMaxLength() {
				return -1;
			}
			
			@Override
			public String getLimitString() {
				return "输入内容不能为空";
			}
			
			@Override
			public boolean isMultiLine() {
				return false;
			}
		}, handler);
	}

	/**
	 * Copies the raw sample data of the first audio track to output, skipping each deleted range,
	 * and writes the samples back to back with no container around them. Returns true only when a
	 * non-empty file results. The output is deleted when it is empty or an IOException occurs.
	 */
	@SuppressLint("NewApi")
	private boolean saveSegments(String source, String output) {
		File of = new File(output);
		
		MediaExtractor media = null;
		BufferedOutputStream bos = null;
		
		try {
			media = new MediaExtractor();
			media.setDataSource(source);
			int audioIndex = MediaUtils.findAudioTrack(media);
			
			if (audioIndex >= 0) {
				media.selectTrack(audioIndex);
				
				bos = new BufferedOutputStream(new FileOutputStream(of), 200 * 1024);
				/*从头开始读取，遇到已删除的区段时跳过*/
				// The copy walks the deleted segments in track order, not in deletion order; a segment
				// lying inside one already skipped never seeks backwards.
				List<TimeSegment> segments = new ArrayList<TimeSegment>(this.segments);
				Collections.sort(segments);
				int segIndex = 0;
				// Needs at least one range, which saveClip checks before the task starts.
				TimeSegment seg = segments.get(segIndex);
				media.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				while (true) {
					// A fresh buffer is used per sample. readSampleData fills it from offset 0 and
					// returns the byte count, or a negative value at the end of the track.
					ByteBuffer bf = ByteBuffer.allocate(200 * 1024);
					int n = media.readSampleData(bf, 0);
					long sampleTime = media.getSampleTime();
					
					// Once the read position reaches the next range's start, that sample is not
					// written. The extractor jumps to the range's far end and the loop reads again
					// from there. SEEK_TO_PREVIOUS_SYNC lands on a sync sample at or before the
					// target, so a few samples from inside the range can be kept.
					if (seg != null && sampleTime >= seg.getOrder() * 1000L) {
						/*跳过该区段，定位到下一个区段*/
						segIndex++;
						media.seekTo(Math.max(seg.getWeight() * 1000L, sampleTime), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
						if (segIndex < segments.size()) {
							seg = segments.get(segIndex);
						} else {
							seg = null;
						}
						continue;
					}
					
					// At the end of the track getSampleTime returns -1, so the range test above
					// fails and this break ends the copy even if ranges remain.
					if (n <= 0)
						break;
					
					byte[] b = new byte[n];
					bf.get(b, 0, n);
					bos.write(b);
					media.advance();
				}
				
				// Both are closed here and set to null so the finally block does not release or
				// close them a second time.
				bos.flush();
				bos.close();
				bos = null;
				media.release();
				media = null;
				
				if (of.length() != 0)
					return true;
				else {
					of.delete();
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			of.delete();
		} finally {
			if (media != null)
				media.release();
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
}
