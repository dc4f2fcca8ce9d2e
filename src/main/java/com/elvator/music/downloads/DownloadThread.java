/*
 * Downloads one item described by a DownloadInfo on a background thread. The HTTP body goes to a
 * local file or through a remote file callback, and progress and the final outcome are recorded in
 * the download's content-provider row. run() loops over GET attempts: it resumes from an existing
 * partial file when allowed, handles 503 and redirect responses by throwing exceptions that either
 * end the run or restart the loop, then opens the destination and streams the body through
 * transferData and readChunk. Failures travel as StopRequestException carrying a final status, and
 * run()'s finally block releases the destination, deletes the partial file on error statuses and
 * writes the outcome through finishDownload. One DownloadState is shared by all these methods for
 * the whole run, while a fresh ProgressState is built on every pass.
 */
package com.elvator.music.downloads;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.elvator.common.AppUtils;
import com.elvator.common.Speaker;
import com.elvator.fileaccess.IFileCallback;
import com.elvator.fileaccess.ISafeFileCallback;
import com.elvator.music.DownloadProvider;
import com.elvator.support.Fusion;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SyncFailedException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public final class DownloadThread extends Thread {
	private Context context;
	private DownloadInfo downloadInfo;
	/**
	 * Supplies the clock for the "lastmod" column and for throttling progress updates, and is
	 * passed to the network-availability check in computeFailureCode.
	 */
	private TimeSource timeSource;
	/**
	 * Used only by openOutputStream, which inserts and then deletes a placeholder image row in a
	 * directory it could not create itself.
	 */
	private static final Uri externalImagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Set by run()'s catch blocks and prefixed to the summary sent in finishDownload's failure
	 * report; it is still null when the run ends without an exception.
	 */
	private String errorMessage;

	public DownloadThread(Context context, TimeSource timeSource,
			DownloadInfo downloadInfo) {
		this.context = context;
		this.timeSource = timeSource;
		this.downloadInfo = downloadInfo;
	}

	/**
	 * Returns a content stream from a response.
	 */
	private InputStream openResponseStream(DownloadState state,
			HttpResponse response) throws StopRequestException {
		try {
			return response.getEntity().getContent();
		} catch (IOException exp) {
			// The status comes from computeFailureCode, so a read failure becomes a
			// wait-for-network, retry-later or give-up status rather than one fixed code.
			throw new StopRequestException(
					computeFailureCode(state), "while getting entity: "
							+ exp.toString(), exp);
		}
	}

	/**
	 * Opens f in append mode, so a resumed download continues after the bytes already on disk. If
	 * the parent directory is missing and mkdirs() fails, the media provider is asked to create
	 * it. Any exception while opening switches to the provider fallback in the catch block. A path
	 * that is an existing directory fails at once, before that fallback is reached.
	 */
	@SuppressLint("NewApi")
	public static OutputStream openOutputStream(Context context, File f)
			throws IOException {
		if (f.exists() && f.isDirectory()) {
			throw new IOException("File exists and is a directory.");
		}
		OutputStream outputStream = null;
		try {
			// Only a file that does not exist yet needs its parent directory checked or created.
			if (!f.exists()) {
				final File parent = f.getParentFile();
				if (parent.exists()) {
					parent.isDirectory();
				} else if (!parent.mkdirs()
						&& android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// let the media provider create the directory when mkdirs() is refused
					Uri uri = MediaStore.Files.getContentUri("external");
					// A row is inserted for the directory path itself, and then a placeholder
					// image row inside it is inserted and deleted right away, so no image row is
					// left behind.
					ContentResolver resolver = context.getContentResolver();
					ContentValues values = new ContentValues();
					values.put("_data", parent.getAbsolutePath());
					resolver.insert(uri, values);

					values = new ContentValues();
					values.put("_data", parent.getAbsolutePath() + "/temp.jpg");
					Uri insertedUri = resolver.insert(externalImagesUri, values);
					resolver.delete(insertedUri, null, null);
					parent.exists();
				}
			}
			// The second argument selects append mode, which is what lets a resume pick up at the
			// current file length.
			outputStream = new FileOutputStream(f, true);
		} catch (Exception exception) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// fall back to writing through the media provider
				Uri uri = MediaStore.Files.getContentUri("external");
				ContentResolver resolver = context.getContentResolver();
				// Any stale provider row for the same path is removed first, so the insert below
				// creates a fresh entry for the file.
				resolver.delete(uri, "_data=?",
						new String[] { f.getAbsolutePath() });
				ContentValues values = new ContentValues();
				values.put("_data", f.getAbsolutePath());
				Uri insertedUri = resolver.insert(uri, values);
				if (insertedUri == null) {
					throw new IOException("Internal error.");
				}
				// The "wa" mode opens for writing in append mode, matching the local
				// FileOutputStream path.
				outputStream = resolver.openOutputStream(insertedUri, "wa");
			} else {
				throw new IOException("Internal error.");
			}
		}
		return outputStream;
	}

	/**
	 * An IllegalArgumentException from the client ends the download with 495 and is not retried,
	 * while an IOException is classified by computeFailureCode and may lead to a retry or a wait
	 * for the network.
	 */
	private HttpResponse executeRequest(DownloadState state,
			HttpClient client, HttpUriRequest request)
					throws StopRequestException {
		try {
			return client.execute(request);
		} catch (IllegalArgumentException ex) {
			throw new StopRequestException(
					495,
					"while trying to execute request: "
							+ ex.toString(), ex);
		} catch (IOException ex) {
			throw new StopRequestException(
					computeFailureCode(state), "while trying to execute "
							+ "request: " + ex.toString(), ex);
		}
	}

	/**
	 * Writes the final row update, announces the result and reports failures. retryAfter goes into
	 * the "method" column. The "numfailed" column is 0 when the run did not retry, 1 when it
	 * retried after receiving data, and otherwise retryCount + 1. For example, with retryCount 2,
	 * a 503 that arrives before any data stores 3.
	 */
	private void finishDownload(final int status, final boolean retried,
			final int retryAfter, final boolean gotData, final String filename,
			String redirectTo, final String mimeType, final boolean retryFinished) {
		final ContentValues values = new ContentValues();

		values.put("status", status);
		values.put("_data", filename);
		if (redirectTo != null) {
			values.put("uri", redirectTo);
		}

		values.put("mimetype", mimeType);
		values.put("lastmod", timeSource.currentTimeMillis());
		values.put("method", retryAfter);

		if (!retried) {
			values.put("numfailed", 0);
		} else {
			if (gotData) {
				values.put("numfailed", 1);
			} else {
				values.put("numfailed",
						downloadInfo.retryCount + 1);
			}
		}
		// When the redirect retry limit is used up, the download row is deleted instead of updated.
		if (retryFinished) {
			context.getContentResolver().delete(downloadInfo.getContentUri(), null,
					null);
		} else {
			context.getContentResolver().update(downloadInfo.getContentUri(), values,
					null, null);
		}

		// Statuses that DownloadProvider.isStatusCompleted does not accept only update the row:
		// there is no spoken message, no failure report and no notifyCompleted call.
		if (DownloadProvider.isStatusCompleted(status)) {
			if (status == 200) {
				Speaker.getInstance().speak(
						downloadInfo.title + "下载完成。");
			} else if (status == 410) {
				Speaker.getInstance().speak(
						downloadInfo.title + "下载链接失效");
			} else if (status == 404
					&& "com.elvator.market"
					.equals(downloadInfo.packageName)) {
				Speaker.getInstance().speak("服务器忙,请稍后再尝试下载");
			} else {
				// If the row already holds 490 (the status transferData raises for "download
				// canceled"), no failure message is spoken.
				if (downloadInfo.status != 490) {
					Speaker.getInstance().speak(
							downloadInfo.title + "下载失败");
				}
			}
			// For every completed status other than 200, a text summary of URI, destination,
			// status and byte counts is appended to errorMessage and posted as a form to the stats
			// endpoint.
			if (status != 200) {
				StringBuilder info = new StringBuilder();
				info.append("URI:").append(downloadInfo.uri).append("--");
				info.append("DESTINAT:").append(downloadInfo.destination).append("--");
				info.append("STATUS:").append(downloadInfo.status).append("--");
				info.append("TOTAL:").append(downloadInfo.totalBytes).append("--");
				info.append("CURRENT:").append(downloadInfo.currentBytes).append("--");
				String msg = errorMessage + "\n" + info.toString();
				// Every Throwable from building or sending the report is swallowed, so reporting
				// cannot change the download's outcome.
				try {
					TelephonyManager tm = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					HttpRequest request = HttpRequest.post("http://stats.example/api/stat.do");
					request.connectTimeout(10000);
					request.readTimeout(10000);
					request.form("imei", tm.getDeviceId());
					request.form("device", AppUtils.getDeviceName());
					request.form("action", "DMMarketDownloadFailV1");
					request.form("name", context.getPackageName());
					request.form("data", msg);
					request.form("api", String.valueOf(Build.VERSION.SDK_INT));
					request.ok();
				} catch (final Throwable t) {
				}
			}
			// notifyCompleted runs only after the row has been updated or deleted above.
			downloadInfo.notifyCompleted();
		}
	}

	/**
	 * Copies the download's own headers onto the request. When resuming, it adds a Range starting
	 * at the bytes already on disk, and an If-Match with the stored ETag when there is one. For
	 * example, 1048576 saved bytes produce "bytes=1048576-".
	 */
	private void addRequestHeaders(ProgressState progress,
			HttpUriRequest request) {
		for (Pair<String, String> header : downloadInfo.getHeaders()) {
			request.addHeader(header.first, header.second);
		}

		if (progress.resuming) {
			if (progress.etag != null) {
				request.addHeader("If-Match", progress.etag);
			}
			request.addHeader("Range", "bytes=" + progress.currentBytes + "-");
		}
	}

	/**
	 * Closes whichever destination is open: the remote descriptor, preferring the safe callback,
	 * and the local stream. Both handles are reset, so a later call does nothing unless a new
	 * handle was opened. If closeFile throws a RemoteException, remoteFd keeps its value and the
	 * next call tries to close it again.
	 */
	private static void releaseDestination(DownloadState state) {
		// close the file
		if (state.remoteFd > 0) {
			IFileCallback callback = DownloadService.getFileCallback();
			ISafeFileCallback safeCallback = DownloadService.getSafeFileCallback();
			try {
				if (safeCallback != null) {
					safeCallback.closeFile(state.remoteFd);
				} else if (callback != null) {
					callback.closeFile(state.remoteFd);
				}
				// Resetting the descriptor is what makes transferData open the file again before
				// its next write.
				state.remoteFd = -1;
			} catch (RemoteException e) {
			}
		}
		try {
			if (state.outputStream != null) {
				state.outputStream.close();
				state.outputStream = null;
			}
		} catch (IOException ex) {
			// A failed close is only logged, and the stream reference is kept because the
			// exception skips the reset.
			if (Constants.LOGV) {
				AppUtils.log("Util_",
						"exception when closing the file after download : " + ex);
			}
			// nothing can really be done if the file can't be closed
		}
	}

	/**
	 * Always closes the destination. It deletes the file only for statuses that
	 * DownloadProvider.isStatusError accepts. Clearing filePath makes finishDownload store a null
	 * "_data" for failed downloads.
	 */
	private static void cleanupDestination(DownloadState state, int finalStatus) {
		releaseDestination(state);
		if (state.filePath != null && DownloadProvider.isStatusError(finalStatus)) {
			new File(state.filePath).delete();
			state.filePath = null;
		}
	}

	/**
	 * Lower-cases and trims a Content-Type value and drops any parameters, so " Text/HTML;
	 * charset=UTF-8" becomes "text/html". A null input raises a NullPointerException inside the
	 * try, which makes the method return null.
	 */
	private static String normalizeMimeType(String type) {
		try {
			type = type.trim().toLowerCase(Locale.ENGLISH);
			final int semicolonIndex = type.indexOf(';');
			if (semicolonIndex != -1) {
				type = type.substring(0, semicolonIndex);
			}
		} catch (NullPointerException npe) {
			return null;
		}
		return type;
	}

	@Override
	@SuppressLint("Wakelock")
	public final void run() {
		// Lowers the thread priority so the download competes less with foreground work.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// 491 is the status left in place when anything escapes without setting one, and the same
		// value is used for unexpected Throwables.
		int finalStatus = 491;
		DownloadState state = new DownloadState(downloadInfo);
		// Counts only RedirectExceptions whose shouldCountRetry() is true. After 10 of them, the
		// next one sets retryFinished.
		int retry = 0;
		boolean retryFinished = false;
		// The partial wake lock keeps the CPU running during the transfer, and the outer finally
		// releases it whatever the outcome.
		PowerManager.WakeLock wakeLock = null;
		try {
			wakeLock = ((PowerManager) context
					.getSystemService(Context.POWER_SERVICE)).newWakeLock(
							PowerManager.PARTIAL_WAKE_LOCK, "DownloadManager");
			wakeLock.acquire();

			HttpClient client = HttpClientFactory.createHttpClient();
			boolean finished = false;

			// Each pass sends a new GET to state.url, which a redirect may have changed. The loop
			// ends when transferData returns or when an exception other than RedirectException
			// escapes.
			while (!finished) {
				final HttpUriRequest request = new HttpGet(state.url);
				try {
					final ProgressState progress = new ProgressState();
					// A file already at filePath from an earlier pass or run decides whether this
					// pass resumes or starts over.
					if (!TextUtils.isEmpty(state.filePath)) {
						final File outFile = new File(state.filePath);
						if (outFile.exists()) {
							IFileCallback callback = DownloadService.getFileCallback();
							ISafeFileCallback safeCallback = DownloadService
									.getSafeFileCallback();
							final long fileLength = outFile.length();
							// A zero-length file holds nothing to resume, so it is deleted locally
							// and through the file callback, and the pass continues as a fresh
							// download.
							if (fileLength == 0) {
								// an empty file is discarded and downloaded again
								outFile.delete();
								if (callback != null) {
									try {
										callback.deleteFile(state.filePath);
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}

								state.filePath = null;
							} else {
								// There's already stuff there, so we'll need to
								// resume
								if (downloadInfo.etag == null
										&& !downloadInfo.allowUnknownSize) {
									outFile.delete();
									if (callback != null) {
										try {
											callback.deleteFile(state.filePath);
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									}

									throw new StopRequestException(
											489,
											"Trying to resume a download that "
													+ "can't be resumed");
								}
								// The resumed file is reopened the same way it was first written:
								// through the remote callback when remote writing is on, otherwise
								// as a local append stream.
								if (DownloadService.isRemoteWriteEnabled()) {
									// open the destination file for resumption
									if (safeCallback != null) {
										try {
											state.remoteFd = safeCallback.openFile(
													state.filePath, true);
										} catch (RemoteException e) {
											throw new StopRequestException(
													492,
													"while opening destination for resuming: "
															+ e.toString(),
													e);
										}
									} else if (callback != null) {
										try {
											state.remoteFd = callback.openFile(
													state.filePath, true);
										} catch (RemoteException e) {
											throw new StopRequestException(
													492,
													"while opening destination for resuming: "
															+ e.toString(),
													e);
										}
									}
								} else {
									try {
										state.outputStream = openOutputStream(
												context, new File(
														state.filePath));
									} catch (IOException exc) {
										throw new StopRequestException(
												492,
												"while opening destination for resuming: "
														+ exc.toString(),
												exc);
									}
								}
								// Progress counting and the Range header start from the bytes
								// already on disk.
								progress.currentBytes = (int) fileLength;
								// A stored total of -1 means the size is unknown, so contentLength
								// stays null and the end-of-body length check is skipped.
								if (downloadInfo.totalBytes != -1) {
									progress.contentLength = Long
											.toString(downloadInfo.totalBytes);
								}
								progress.etag = downloadInfo.etag;
								progress.resuming = true;
							}
						}
					}
					// For destination 0 the handle is closed right away. transferData then reopens
					// and closes the stream around each chunk it writes.
					if (downloadInfo.destination == 0) {
						releaseDestination(state);
					}
					
					addRequestHeaders(progress, request);

					final HttpResponse response = executeRequest(state, client,
							request);

					// One 4096-byte buffer is reused for every read in transferData.
					final byte data[] = new byte[4096];
					final int status = response.getStatusLine().getStatusCode();
					// A 503 is retried only while retryCount is below 5. Otherwise it falls
					// through to the status mapping below and ends with a non-retry status.
					if (status == 503
							&& downloadInfo.retryCount < 5) {
						if (Constants.LOGVV) {
							AppUtils.log("Util_",
									"got HTTP response code 503");
						}
						state.retried = true;
						Header header = response.getFirstHeader("Retry-After");
						if (header != null) {
							try {
								if (Constants.LOGVV) {
									AppUtils.log("Util_",
											"Retry-After :" + header.getValue());
								}
								// Retry-After is read as whole seconds. A negative value gives 0,
								// and other values are clamped to 30..86400, given up to 30 extra
								// random seconds and converted to milliseconds. For example, "10"
								// becomes 30 plus a random 0..30, such as 45, and so 45000 ms.
								state.retryAfterMillis = Integer.parseInt(header
										.getValue());
								if (state.retryAfterMillis < 0) {
									state.retryAfterMillis = 0;
								} else {
									if (state.retryAfterMillis < 30) {
										state.retryAfterMillis = 30;
									} else if (state.retryAfterMillis > 86400) {
										state.retryAfterMillis = 86400;
									}
									state.retryAfterMillis += StorageUtils.random
											.nextInt(31);
									state.retryAfterMillis *= 1000;
								}
							} catch (NumberFormatException ex) {
								// ignored - retryAfterMillis keeps its
								// previous value
							}
						}
						// Thrown whether or not the header parsed. finishDownload stores
						// retryAfterMillis in the "method" column.
						throw new StopRequestException(
								194,
								"got 503 Service Unavailable, will retry later");
					}
					if (status == 301 || status == 302 || status == 303
							|| status == 307) {
						// If redirects are blocked for this download, a RedirectException restarts
						// the loop against the same URL, and shouldCountRetry decides whether the
						// pass counts toward the limit of 10.
						if (!Fusion.isEmpty(downloadInfo.redirectBlocked)) {
							throw new RedirectException();
						}
						if (Constants.LOGVV) {
							AppUtils.log("Util_",
									"got HTTP redirect " + status);
						}

						// At most 5 redirects are followed within one run, and the sixth ends the
						// download with 497.
						if (state.redirectCount >= 5) {
							throw new StopRequestException(
									497,
									"too many redirects");
						}

						final Header header = response
								.getFirstHeader("Location");
						if (header != null) {
							if (Constants.LOGVV) {
								AppUtils.log("Util_",
										"Location :" + header.getValue());
							}
							String redirectUri;
							try {
								// The Location value is resolved against downloadInfo.uri, so a
								// relative Location becomes an absolute URL.
								redirectUri = new URI(downloadInfo.uri)
										.resolve(
												new URI(header.getValue()))
										.toString();
							} catch (URISyntaxException ex) {
								if (Constants.LOGV) {
									Log.d("DownloadManager",
											"Couldn't resolve redirect URI "
													+ header.getValue()
													+ " for "
													+ downloadInfo.uri);
								}
								throw new StopRequestException(
										495,
										"Couldn't resolve redirect URI");
							}
							// A redirect that has a Location restarts the loop with state.url set
							// to the new target. A redirect without Location falls through to the
							// status check below.
							++state.redirectCount;
							state.url = redirectUri;
							// Only 301 and 303 targets are kept as permanentUri, which
							// finishDownload writes into the row's "uri" column. A 302 or 307
							// target is used for this run only.
							if (status == 301 || status == 303) {
								// use the new URI for all future
								state.permanentUri = redirectUri;
							}

							throw new RedirectException();
						}
					}
					// A resumed request expects 206 Partial Content unless ignoreRange is set, and
					// a fresh request expects 200.
					final int expectedStatus = progress.resuming
							&& !downloadInfo.ignoreRange ? 206 : 200;

					if (status != expectedStatus) {
						int code;
						// Error statuses are passed through unchanged, and an unfollowed 3xx
						// becomes 493.
						if (DownloadProvider.isStatusError(status)) {
							// use the HTTP status for error
							// codes
							code = status;
						} else if (status >= 300 && status < 400) {
							// a 3xx that was not followed as a redirect
							code = 493;
						} else if (progress.resuming && status == 200) {
							// A full 200 body in answer to a resume request cannot be appended to
							// the partial file, so the run ends with 489, the same status used for
							// a download that cannot be resumed.
							code = 489;
						} else {
							// normal HTTP response, but not
							// the
							// expected
							// one
							code = 494;
						}
						throw new StopRequestException(
								code, "http error " + status);
					}

					if (Constants.LOGV) {
						AppUtils.log("Util_",
								"received response for " + downloadInfo.uri);
					}

					// The response headers are read only on a fresh start. A resumed pass keeps
					// the ETag and length it loaded from the row.
					if (!progress.resuming) {
						final Header header = response
								.getFirstHeader("Content-Disposition");
						if (header != null) {
							progress.contentDisposition = header.getValue();
						}
						final Header locationHeader = response
								.getFirstHeader("Content-Location");
						if (locationHeader != null) {
							progress.contentLocation = locationHeader.getValue();
						}
						if (state.mimeType == null) {
							final Header typeHeader = response
									.getFirstHeader("Content-Type");
							if (typeHeader != null) {
								state.mimeType = normalizeMimeType(typeHeader
										.getValue());
							}
						}
						final Header etagHeader = response.getFirstHeader("ETag");
						if (etagHeader != null) {
							progress.etag = etagHeader.getValue();
						}

						String transferEncoding = null;
						final Header encodingHeader = response
								.getFirstHeader("Transfer-Encoding");
						if (encodingHeader != null) {
							transferEncoding = encodingHeader.getValue();
						}
						// Content-Length is used only when there is no Transfer-Encoding. A value
						// that does not parse as a long throws NumberFormatException, which run()
						// ends with 491 and a spoken message.
						if (transferEncoding == null) {
							final Header lengthHeader = response
									.getFirstHeader("Content-Length");
							if (lengthHeader != null) {
								progress.contentLength = lengthHeader.getValue();
								long totalBytes = Long
										.parseLong(progress.contentLength);
								downloadInfo.totalBytes = totalBytes;
							}
						} else {
							if (Constants.LOGVV) {
								AppUtils
										.log("Util_",
												"ignoring content-length because of xfer-encoding");
							}
						}
						if (Constants.LOGVV) {
							AppUtils
									.log("Util_",
											"Content-Disposition: "
													+ progress.contentDisposition);
							AppUtils.log("Util_",
									"Content-Length: "
											+ progress.contentLength);
							AppUtils.log("Util_",
									"Content-Location: "
											+ progress.contentLocation);
							AppUtils.log("Util_",
									"Content-Type: " + state.mimeType);
							AppUtils.log("Util_", "ETag: "
									+ progress.etag);
							AppUtils.log("Util_",
									"Transfer-Encoding: " + transferEncoding);
						}

						// The size is unknown when there is no length and the body is not chunked.
						// Such a download is refused unless allowUnknownSize is set.
						boolean noSizeInfo = progress.contentLength == null
								&& (transferEncoding == null || !transferEncoding
										.equalsIgnoreCase("chunked"));
						if (!downloadInfo.allowUnknownSize && noSizeInfo) {
							throw new StopRequestException(
									495,
									"can't know size of download, giving up");
						}

						// create the file as soon as we've got no errors from
						// the HTTP request and headers.
						try {
							// The save path is chosen only after the status and headers have
							// passed. A StorageException is turned into a StopRequestException
							// with the same status and message.
							state.filePath = StorageUtils.generateSaveFile(
									context,
									downloadInfo.uri,
									downloadInfo.hint,
									progress.contentDisposition,
									progress.contentLocation, state.mimeType,
									downloadInfo.destination,
									(progress.contentLength != null) ? Long
											.parseLong(progress.contentLength)
											: 0,
									downloadInfo.storageHint,
									downloadInfo.packageName);
						} catch (StorageException se) {
							throw new StopRequestException(
									se.status, se.message);
						}
						// open the destination file
						if (DownloadService.isRemoteWriteEnabled()) {
							// If neither callback is registered, no descriptor is opened here and
							// no error is raised. transferData then tries to open the file before
							// its first write and fails that write if it still has no descriptor.
							IFileCallback callback = DownloadService.getFileCallback();
							ISafeFileCallback safeCallback = DownloadService
									.getSafeFileCallback();
							boolean isOpenError = false;
							// open the destination file
							if (safeCallback != null) {
								try {
									state.remoteFd = safeCallback.openFile(state.filePath, true);
								} catch (RemoteException e) {
									isOpenError = true;
									e.printStackTrace();
								}
							} else if (callback != null) {
								try {
									state.remoteFd = callback.openFile(state.filePath, true);
								} catch (RemoteException e) {
									isOpenError = true;
									e.printStackTrace();
								}
							}

							if (isOpenError) {
								throw new StopRequestException(
										492,
										"while opening remote destination file",
										new Exception());
							}
						} else {
							try {
								state.outputStream = openOutputStream(context, new File(state.filePath));
							} catch (IOException e) {
								throw new StopRequestException(
										492,
										"while opening destination file: "
												+ e.toString(), e);
							}
							if (Constants.LOGV) {
								AppUtils.log("Util_", "writing "
										+ downloadInfo.uri + " to " + state.filePath);
							}
						}

						// The path, ETag, MIME type and total are saved before any body bytes are
						// written, so a later run can find the partial file and resume it.
						ContentValues values = new ContentValues();
						values.put("_data",
								state.filePath);
						if (progress.etag != null) {
							values.put("etag",
									progress.etag);
						}
						if (state.mimeType != null) {
							values.put("mimetype",
									state.mimeType);
						}
						values.put("total_bytes",
								downloadInfo.totalBytes);
						context.getContentResolver().update(
								downloadInfo.getContentUri(), values, null, null);
					}
					final InputStream entityStream = openResponseStream(state,
							response);
					transferData(state, progress, data, entityStream);
					// finished is set only after transferData returns normally, which it does only
					// once the body has ended and its length check has passed.
					finished = true;
				} catch (RedirectException e) {
					// The next pass opens the destination again.
					releaseDestination(state);
					// Once retry reaches 10, the next counted redirect sets retryFinished. The
					// check below then ends the run with 491, and finishDownload deletes the row
					// instead of updating it.
					if (e.shouldCountRetry()) {
						if (retry < 10) {
							++retry;
						} else {
							retryFinished = true;
						}
					}
				} finally {
					// The request is aborted on every path, including success, so its connection
					// is released before the next pass or the end of the run.
					request.abort();
				}
				if (retryFinished) {
					throw new StopRequestException(
							491,
							"the length of the Apk file is not correct");
				}
			}

			FileOutputStream fos = null;
			try {
				// The completed file is opened for append only so that its descriptor can be
				// synced to storage. Any failure here is logged and does not change the 200
				// result.
				fos = new FileOutputStream(state.filePath, true);
				fos.getFD().sync();
			} catch (FileNotFoundException e) {
				Log.w("DownloadManager", "file " + state.filePath + " not found: " + e);
			} catch (SyncFailedException sErr) {
				Log.w("DownloadManager", "file " + state.filePath + " sync failed: " + sErr);
			} catch (IOException eFile) {
				Log.w("DownloadManager", "IOException trying to sync "
						+ state.filePath + ": " + eFile);
			} catch (RuntimeException re) {
				Log.w("DownloadManager", "exception while syncing file: ", re);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ex) {
						Log.w("DownloadManager",
								"IOException while closing synced file: ", ex);
					} catch (RuntimeException re) {
						Log.w("DownloadManager",
								"exception while closing file: ", re);
					}
				}
			}
			finalStatus = 200;
		} catch (StopRequestException error) {
			// The final status comes from the exception. errorMessage is sent in finishDownload's
			// failure report.
			errorMessage = "Aborting request for download "
					+ error.getMessage();
			finalStatus = error.finalStatus;
		} catch (Throwable t) {
			// defensive
			errorMessage = "Exception: " + t;
			finalStatus = 491;
			// A SecurityException or NumberFormatException also triggers a spoken hint; other
			// Throwables end with 491 and no extra message.
			if (t instanceof SecurityException) {
				Speaker.getInstance().speak(
						"您的手机不允许晨光市场写外置存储卡,请使用内置存储卡下载!");
			} else if (t instanceof NumberFormatException) {
				Speaker.getInstance().speak("获取文件长度错误!");
			}

		} finally {
			// The order matters: the wake lock is released, the destination is closed and error
			// output is deleted, and only then is the outcome written and the running flag
			// cleared.
			if (wakeLock != null) {
				wakeLock.release();
			}

			cleanupDestination(state, finalStatus);
			finishDownload(finalStatus, state.retried, state.retryAfterMillis,
					state.gotData, state.filePath, state.permanentUri, state.mimeType,
					retryFinished);
			downloadInfo.running = false;
		}
	}

	/**
	 * Copies the body chunk by chunk until readChunk reports the end, then stores the final byte
	 * count and checks it against the announced length. After each chunk it may save progress and
	 * then checks for a pause request and for cancellation, so either one stops the download
	 * between chunks.
	 */
	private void transferData(DownloadState state, ProgressState progress,
			byte[] data, InputStream entityStream) throws StopRequestException {
		while (true) {
			int bytesRead = readChunk(state, progress, data, entityStream);
			if (bytesRead == -1) {
				ContentValues values = new ContentValues();
				values.put("current_bytes", progress.currentBytes);
				// When the length was unknown, the byte count received becomes the stored total.
				if (progress.contentLength == null) {
					values.put("total_bytes", progress.currentBytes);
				}
				context.getContentResolver().update(downloadInfo.getContentUri(),
						values, null, null);
				// check the content length
				if (progress.contentLength != null
						&& progress.currentBytes != Integer.parseInt(progress.contentLength)) {
					// A short body becomes 489 when the download could not be resumed. Otherwise
					// computeFailureCode decides between waiting for the network, retrying later
					// and giving up.
					if (cannotResume(progress)) {
						throw new StopRequestException(
								489, "mismatched content length");
					}
					throw new StopRequestException(
							computeFailureCode(state),
							"closed socket before end of file");
				}
				// success
				return;
			}
			state.gotData = true;

			Exception writeError = null;
			try {
				IFileCallback callback = DownloadService.getFileCallback();
				ISafeFileCallback safeCallback = DownloadService.getSafeFileCallback();
				// With remote writing, the descriptor is opened lazily if it is missing, and the
				// write counts as successful only when the callback reports exactly bytesRead
				// bytes written.
				if (DownloadService.isRemoteWriteEnabled()) {
					boolean writeResult = false;
					if (state.remoteFd <= 0) {
						if (safeCallback != null) {
							// open file to get fd for file
							state.remoteFd = safeCallback.openFile(state.filePath, true);
						} else if (callback != null) {
							// open file to get fd for file
							state.remoteFd = callback.openFile(state.filePath, true);
						}
					}
					if (state.remoteFd > 0) {
						int written = -1;
						if (safeCallback != null) {
							// write to file through fd
							written = safeCallback.writeFile(state.remoteFd, data, 0,
									bytesRead);
						} else if (callback != null) {
							// write to file through fd
							written = callback.writeFile(state.remoteFd, data, 0,
									bytesRead);
						}
						writeResult = written == bytesRead;
					}
					if (!writeResult) {
						writeError = new Exception();
					}
				} else {
					if (state.outputStream == null) {
						state.outputStream = openOutputStream(context, new File(state.filePath));
					}
					state.outputStream.write(data, 0, bytesRead);
					// Destination 0 closes the stream after every chunk, so the next chunk reopens
					// the file in append mode.
					if (downloadInfo.destination == 0) {
						releaseDestination(state);
					}
				}
			} catch (RemoteException e) {
				writeError = e;
			} catch (IOException e) {
				writeError = e;
			}
			// A failed write is classified in order: storage not ready gives 499, free space
			// smaller than the chunk gives 498, and anything else gives 492.
			if (writeError != null) {
				writeError.printStackTrace();
				if (!AppUtils.isStorageReady(context)) {
					Speaker.getInstance().speak("存储卡未准备好，请检查储存卡状态!");
					throw new StopRequestException(
							499,
							"external media not mounted while writing destination file");
				}

				long availableBytes = StorageUtils.getAvailableBytes(StorageUtils.getFilesystemRoot(
						context, state.filePath));
				if (availableBytes < bytesRead) {
					Speaker.getInstance().speak("存储卡空间不足,请释放部分空间后再重新尝试下载任务");
					throw new StopRequestException(
							498,
							"insufficient space while writing destination file",
							writeError);
				}
				Speaker.getInstance().speak("写文件出错，请检查下载路径!");
				throw new StopRequestException(
						492,
						"while writing destination file: " + writeError.toString(),
						writeError);
			}
			progress.currentBytes += bytesRead;
			long now = timeSource.currentTimeMillis();
			// The row is updated only when more than 4096 bytes and more than 1500 ms have passed
			// since the last update. For example, a chunk arriving 1 second after the last update
			// waits for a later chunk.
			if (progress.currentBytes - progress.lastUpdateBytes > 4096
					&& now - progress.lastUpdateTime > 1500) {
				ContentValues values = new ContentValues();
				values.put("current_bytes",
						progress.currentBytes);
				context.getContentResolver().update(downloadInfo.getContentUri(),
						values, null, null);
				progress.lastUpdateBytes = progress.currentBytes;
				progress.lastUpdateTime = now;
			}
			if (Constants.LOGVV) {
				AppUtils.log("Util_",
						"downloaded " + progress.currentBytes + " for "
								+ downloadInfo.uri);
			}

			// pauseRequest is read under the downloadInfo lock. A value of 1 stops the download
			// with 193 after the current chunk has been written and counted.
			synchronized (downloadInfo) {
				if (downloadInfo.pauseRequest == 1) {
					throw new StopRequestException(
							193,
							"download paused by owner");
				}
			}

			// The cancel check reads the status without the lock and stops the download with 490.
			if (downloadInfo.status == 490) {
				throw new StopRequestException(
						490,
						"download canceled");
			}
		}
	}

	/**
	 * A download cannot be resumed once bytes have arrived if it has no ETag and an unknown size
	 * is not allowed.
	 */
	private boolean cannotResume(ProgressState progress) {
		return progress.currentBytes > 0 && !downloadInfo.allowUnknownSize
				&& progress.etag == null;
	}

	/**
	 * Determines the status of a failed request: wait for the network, retry
	 * later, or give up after too many retries.
	 * 
	 * @param state
	 *            the current state of the download
	 * @return an HTTP status code indicating what should be done
	 */
	private int computeFailureCode(DownloadState state) {
		// Only the retry branch sets state.retried, which finishDownload uses to raise the
		// "numfailed" count.
		int failureCode;
		if (!StorageUtils.isNetworkAvailable(timeSource)) {
			failureCode = 195;
		} else if (downloadInfo.retryCount >= 5) {
			Log.w("DownloadManager",
					"reached max retries for " + downloadInfo.id);
			failureCode = 495;
		} else {
			state.retried = true;
			failureCode = 194;
		}
		return failureCode;
	}

	/**
	 * Reads a chunk of data from the HTTP response.
	 * 
	 * @param state
	 *            current state of the download
	 * @param progress
	 *            the progress state from the download
	 * @param data
	 *            the buffer to copy the read data
	 * @param entityStream
	 *            the input stream containing the data (should be positioned
	 *            where we left off if resuming)
	 * @return the number of bytes read, or -1 if complete
	 * @throws StopRequestException
	 *             if an error occurred
	 */
	private int readChunk(DownloadState state, ProgressState progress,
			byte[] data, InputStream entityStream)
					throws StopRequestException {
		// On a read failure, the current byte count is stored first, so a later resume knows how
		// much of the file is valid. The status is then chosen the same way as at the end of the
		// body in transferData.
		try {
			return entityStream.read(data);
		} catch (IOException ex) {
			ContentValues values = new ContentValues();
			values.put("current_bytes",
					progress.currentBytes);
			context.getContentResolver().update(downloadInfo.getContentUri(),
					values, null, null);
			if (cannotResume(progress)) {
				throw new StopRequestException(
						489,
						"while reading response: " + ex.toString()
						+ ", can't resume interrupted download with no ETag",
						ex);
			}
			throw new StopRequestException(
					computeFailureCode(state), "while reading response: "
							+ ex.toString(), ex);
		}
	}
}
