/*
 * Downloads the audio for a MusicSource into a partial file in a temp folder on a background
 * thread, reporting progress to the source's listener. It first settles the URL by source type: a
 * link request for type 2, a signed querySourceDetail call for type 7 when none is set, and
 * owner.url as given otherwise. If a file with the final name is already in the cache directory,
 * it ends early with success. Otherwise it streams the response into owner.cacheFile, adding to
 * owner.progress. After a complete transfer it copies the file to the cache directory when the
 * "savecachefile" preference is on, and onPostExecute reports the result.
 */
package com.elvator.music;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.AppUtils;
import com.elvator.common.Preferences;
import com.elvator.common.Speaker;
import com.elvator.music.CacheUtil;
import com.elvator.music.downloads.HttpClientFactory;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.LiveUrlData;
import com.elvator.music.kw.KwDownloadLinkRequest;
import com.elvator.music.post.QueryResponse;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class MusicDownloadTask extends AsyncTask {

	MusicDownloadTask(MusicSource source) {
		owner = source;
	}

	/**
	 * Also called from downloadFile during the transfer, so the listener can be invoked on the
	 * worker thread as well as the UI thread.
	 */
	private void notifyListener() {
		if (owner.listener != null)
			owner.listener.onDownloadProgress(owner);
	}

	/**
	 * Swaps both kinds of slash for underscores and maps "." and ".." to "_", so the result is a
	 * single path segment. For example, "a/b.mp3" becomes "a_b.mp3". Null in gives null out.
	 */
	private static String toFileName(String name) {
		if (name == null)
			return null;
		String n = name.replace('/', '_').replace('\\', '_');
		if (n.equals(".") || n.equals(".."))
			n = "_";
		return n;
	}

	private Boolean downloadFile() {
		String cacheDir;
		String tempDir;
		String fileName;
		RandomAccessFile outFile;
		outFile = null;
		fileName = null;
		tempDir = MusicSource.getCacheDir(owner);
		cacheDir = CacheUtil.getCacheDir(owner.context, owner.context.getPackageName());
		// Repeats the link request until a 200 response with a positive length arrives, with no
		// pause between attempts. After each failed attempt checkStopped is called, and if it
		// throws, the download ends as failed.
		if (owner.type == 2) {
			do {
				KwDownloadLinkRequest kwDownloadLinkRequest = new KwDownloadLinkRequest(
						owner.kwSong);
				
				HttpGet        httpget  = new HttpGet(kwDownloadLinkRequest.buildUrl(owner.context));
				
				HttpClient      client         = new DefaultHttpClient();
				
				
				HttpResponse    response = null;
				try {
					response = client.execute(httpget);
					if (response.getStatusLine().getStatusCode() == 200
							&& response.getEntity().getContentLength() > 0L) {
						long contentLength = response.getEntity().getContentLength();

						// The whole body is read into one array sized from Content-Length before
						// being split into lines.
						byte[] data = new byte[(int) contentLength];
						byte[] buffer = new byte[1024];
						InputStream inputstream = response.getEntity().getContent();
						int i = 0;
						for (int k = 0; (k = inputstream.read(buffer)) > 0;) {
							System.arraycopy(buffer, 0, data, i, k);
							i += k;
						}
						inputstream.close();
						String lines[] = new String(data).split("\\n|\\r\\n");
						for (i = 0; i < lines.length; i++) {
							if (lines[i].startsWith("url")) {
								// urls[1] is the text between the first and second "=", e.g.
								// "format=mp3" gives "mp3".
								String urls[] = lines[i].split("=");
								if (urls.length > 1)
									owner.url = urls[1];
							} else if (lines[i].startsWith("format")) {
								String formats[] = lines[i].split("=");
								if (formats.length > 1)
									owner.kwSong.setFormat(formats[1]);
							}
						}
						
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					MusicSource.checkStopped(owner);
				} catch (Throwable t) {
					return false;
				}
			} while (true);
		}
		// A file already in cacheDir under the final name counts as the finished song. displayName
		// then points at it and the method returns true without downloading. Otherwise every file
		// in the temp folder is deleted, so only the new partial file remains there.
		if (owner.type == 2) {
			fileName = toFileName(owner.getTitle() + "." + owner.kwSong.getFormat());
			File cachedFile = new File(cacheDir + fileName);
			if (cachedFile.exists()) {
				owner.displayName = cachedFile.getAbsolutePath();
				MusicSource.clearNetSong(owner);
				notifyListener();
				return true;
			}
			File tempFolder = new File(tempDir);
			if (tempFolder.exists()) {
				File files[] = tempFolder.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
				}
			}
			// For format "mp3" this gives "temp.mp3partial" inside tempDir.
			owner.cacheFile = new File(tempDir + toFileName("temp." + owner.kwSong.getFormat() + "partial"));
			AppUtils.logDebug("DMRC", "toFile:" + owner.cacheFile);
		} else if (owner.type == 4) {
			fileName = toFileName(owner.getTitle() + ".mp3");
			File cachedFile = new File(cacheDir + "/" + fileName);
			if (cachedFile.exists()) {
				owner.cacheFile = cachedFile;
				owner.displayName = cachedFile.getAbsolutePath();
				MusicSource.clearNetSong(owner);
				notifyListener();
				return true;
			}
			File tempFolder = new File(tempDir);
			if (tempFolder.exists()) {
				File files[] = tempFolder.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
				}
			}
			owner.cacheFile = new File(tempDir + "temp.mp3partial");
		} else if (owner.type == 7) {
			// Posts the signed querySourceDetail form with 5-second timeouts and takes the
			// download URL from the parsed items. An empty URL fails at once. An exception leads
			// to another try unless checkStopped throws.
			if (TextUtils.isEmpty(owner.url)) {
				do {
	                try {
	        			final BaseItem bi = owner.baseItem;
	    				final long ts = System.currentTimeMillis();
	    				Map<String, String> form = new HashMap<String, String>();
	    				form.put("temp", String.valueOf(ts));
	    				form.put("id", bi.getId());
	    				if (bi.getRequestUrl() != null)
	    					form.put("requestUrl", bi.getRequestUrl());

	    				form.put("method", bi.getMethod());

	    				// signParams runs before secret_key is put into the map, so the signature
	    				// does not cover itself.
	    				form.put("secret_key", MusicApi.signParams(form));

	    				HttpRequest request = HttpRequest.post("http://music-service.example:8080/live/api/querySourceDetail.do");
	    				request.connectTimeout(5000);
	    				request.readTimeout(5000);
	    				request.form(form);
	    				String json = null;
	    				List<LiveUrlData> liveUrlDatas = null;
	    				if (request.ok()) {
	    					json = request.body();
	    					QueryResponse<LiveUrlData> queryResponse = JSON.parseObject(json,
	    							new TypeReference<QueryResponse<LiveUrlData>>() {
	    							});
	    					liveUrlDatas = queryResponse.getItems();
	    				}
	    				bi.setDatas(liveUrlDatas);
	    				owner.url = bi.getDownloadUrl();
	    				if (TextUtils.isEmpty(owner.url))
	    					return false;
	    				break;
	                } catch (Exception e1) {
					e1.printStackTrace();
	                }
					try {
						MusicSource.checkStopped(owner);
					} catch (Throwable t) {
						return false;
					}
				} while (true);
			}
			final String extension = MediaScanner.getFileExtension(owner.url);
			fileName = toFileName(owner.getTitle() + extension);
			File cachedFile = new File(cacheDir + fileName);
			if (cachedFile.exists()) {
				owner.displayName = cachedFile.getAbsolutePath();
				MusicSource.clearNetSong(owner);
				notifyListener();
				return true;
			}
			File tempFolder = new File(tempDir);
			if (tempFolder.exists()) {
				File files[] = tempFolder.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
				}
			}
			owner.cacheFile = new File(tempDir + toFileName("temp" + extension + "partial"));
		}
			
		MusicSource.ensureDir(tempDir);
		int j = 0;
		try {
			// Each pass builds a new client and GET. An exception sleeps one second and retries
			// while free space in tempDir is at least j. Otherwise a message is spoken,
			// markStorageFull is called and the task fails. A status other than 200 or 206 fails
			// without retrying.
			do {
				try {
					try {
						HttpClient httpclient = HttpClientFactory.createClient();
						HttpGet httpget = new HttpGet(owner.url);
						if (owner.type == 3) {
							MusicSource.addDeviceHeaders(owner, httpget);
						}

						// resume from the bytes already written to the temp file
						if (owner.cacheFile != null && owner.cacheFile.exists()) {
							// owner.progress is the number of bytes written so far, so after 5000
							// bytes the header is "bytes=5000-".
							httpget.addHeader("range",
									"bytes=" + owner.progress + "-");
						}

						HttpResponse response = httpclient.execute(httpget);

						int rcode=response.getStatusLine().getStatusCode();
						if (rcode == 200 || rcode == 206) {
							// fileName is still null only when type is none of 2, 4 and 7. The
							// name then comes from the response, and any leftover partial file of
							// that name is deleted first.
							if (fileName == null) {
								fileName = toFileName(MusicSource.resolveFileName(response,
										owner.url));
								owner.cacheFile = new File(tempDir
										+ "temp"
										+ MusicSource.getExtension(fileName)
										+ "partial");
								if (owner.cacheFile.exists()) {
									owner.cacheFile.delete();
								}
								File cachedFile = new File(cacheDir + fileName);
								if (cachedFile.exists()) {
									owner.displayName = cachedFile.getAbsolutePath();
									MusicSource.clearNetSong(owner);
									notifyListener();
									return true;
								}
							}
							// The file is opened, sized to the response length and rewound only
							// once. On a retry outFile is still open, so writing continues where
							// the last pass stopped, matching the Range offset.
							if (outFile == null) {
								outFile = new RandomAccessFile(owner.cacheFile,
										"rw");
								outFile.setLength(MusicSource
										.getContentLength(response));
								outFile.seek(0L);
							}
							InputStream content = response.getEntity()
									.getContent();
							byte data[] = new byte[4096];
							j = content.read(data);
							while (j > 0) {
								MusicSource.checkStopped(owner);
								outFile.write(data, 0, j);
								// progress accumulates across passes, which is what the next Range
								// header resumes from.
								owner.progress += j;
								notifyListener();
								j = content.read(data);
							}
							httpclient.getConnectionManager().shutdown();
						} else {
							// an HTTP error ends the stream unfinished
							httpclient.getConnectionManager().shutdown();
							return false;
						}

					} catch (Exception exception) {
						exception.printStackTrace();
						// Before any read j is 0, so this check always passes and the loop keeps
						// retrying until checkStopped throws.
						if (MusicSource.getAvailableSpace(tempDir) >= j) {
							MusicSource.checkStopped(owner);
							Thread.sleep(1000);
							continue;
						}
						Speaker.getInstance().speak("存储空间不足,请释放些空间后重新试听");
						MusicSource.markStorageFull(owner);
						return false;
					}
					// Reached only after a stream ends with no exception. The task returns true
					// whether or not the optional copy succeeds.
					try {
						if (Preferences.getInstance().getBoolean("savecachefile",
								false)) {
							File cacheFolder = new File(cacheDir);
							if (!cacheFolder.exists()) {
								cacheFolder.mkdirs();
							}
							byte[] buffer = new byte[4096];
							String toFile = cacheDir + "/" + fileName;
							try (FileInputStream fis = new FileInputStream(owner.cacheFile);
									FileOutputStream fos = new FileOutputStream(toFile)) {
								int read;
								while ((read = fis.read(buffer)) > 0) {
									fos.write(buffer, 0, read);
								}
							}

							// Asks the media scanner to index the copied file.
							owner.context.sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri
									.fromFile(new File(toFile))));
						}
					} catch (Exception e) {
						// A copy cut short would be taken for the whole song next time.
						new File(cacheDir + "/" + fileName).delete();
					}
					return true;
				} catch (Throwable t) {
					t.printStackTrace();
					if (outFile != null) {
						try {
							outFile.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return false;
				}
			} while (true);
		} finally {
			// Runs on every exit, including the successful returns, so the partial file is always
			// closed.
			if (outFile != null) {
				try {
					outFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected final Object doInBackground(Object params[]) {
		return downloadFile();
	}

	@Override
	protected final void onPostExecute(Object result) {
		// Success needs both a cacheFile and a listener. It marks the source finished, reports
		// progress once more, reports the end, and then sets displayName to the temp file path. A
		// success lacking either does nothing. Listener exceptions are printed and dropped.
		Boolean success = (Boolean) result;
		try {
			if (success && owner.cacheFile != null && owner.listener != null) {
				MusicSource.markFinished(owner);
				owner.listener.onDownloadProgress(owner);
				owner.listener.onDownloadEnded(success, owner);
				MusicSource.clearNetSong(owner);
				owner.displayName = owner.cacheFile.getAbsolutePath();

			} else if (!success && owner.listener != null) {
				owner.listener.onDownloadEnded(false, owner);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected final void onProgressUpdate(Object values[]) {
		notifyListener();
	}

	/**
	 * The source being downloaded; this task reads and writes its url, cacheFile, progress and
	 * displayName.
	 */
	private final MusicSource owner;
}
