/*
 * Downloads a firmware update for a MACH unit from the backend, stores it locally, and later
 * pushes it to the unit in chunks over the Motorhome connection. The download path runs
 * clearStorage, fetchAvailableVersion and fetchVersionInfo in sequence, downloads each file with
 * downloadBatches, then saves everything to FenraRoStorage. The transfer path in startUpdate
 * restores that stored update and asks MACH how far a previous transfer got. It then sends
 * update-init if needed and calls uploadFiles, which uploads one file after another and ends with
 * an update-mach request. Retries, cancellation and progress all depend on instance state shared
 * across these callbacks: chunkIndex, failureCount, cancelled, averageChunkTime and
 * updateInfoHolder.
 */
package app.fenraro;

import android.content.Context;
import android.util.Log;

import codec.HexUtil;
import codec.RetryPolicy;

import app.ble.BasicBleCommunicator;
import app.callback.ForwardingCallback;
import app.callback2.Callback;
import app.config.ReleaseChannel;
import app.device3.Motorhome;
import app.pelrevo.PelreVoApi;
import app.model.DeviceInfo2;
import app.notify.ProgressNotification;
import app.utils.EtaFormatter;

import com.misarex.app.database.MachRepository;
import com.misarex.app.misc.error.UpdateStoppedException;
import com.misarex.lib.misc.utils.misc.exceptions.HttpRequestFailedException;
import com.misarex.lib.misc.utils.misc.exceptions.RequestFailedException;
import com.misarex.lib.misc.utils.misc.exceptions.UnreachableException;

import util.Pair;

import app.crypto.CryptoAlgorithm;

import logging2.LogcatLogger;

import mach.storage.FenraRoStorage;

import task.scheduler.AsyncTasks;
import task.scheduler.AsyncTasks.SequentialQueue;
import task.scheduler.Cancellable;
import task.scheduler.Scheduler;

import transport.DeviceCommunicator;
import transport.UartCommunicator;

import app.fenraro.FenraRoManager.ProgressListener;

import legacy.LegacyMachVersions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import misarex.com.machremote.R;

/**
 * Each startUpdate or download call uses the single set of atomic fields and pending handles, so
 * one instance can only track one transfer at a time.
 */
public class MachUpdater implements MachUpdater2 {

	/**
	 * Async job that fetches one firmware file from the backend and yields its JSON object;
	 * downloadBatches creates one per file index.
	 */
	class DownloadPart implements AsyncTasks.AsyncJob<JSONObject> {

		private String version;
		private int fileCount;
		int fileIndex;
		private String macId;

		public DownloadPart(String macId, String version, int fileCount, int fileIndex) {
			this.version = version;
			this.fileCount = fileCount;
			this.fileIndex = fileIndex;
			this.macId = macId;
		}

		/**
		 * Delegates to PelreVoApi.downloadFirmwareChunk and sorts failures by type, so callers can
		 * tell a paused backend from a hard error.
		 */
		private void downloadPart(Callback callback) {
			Log.i(TAG, "downloading version `" + version + "` file " + (fileIndex + 1) + "" + fileCount);
			api.downloadFirmwareChunk(macId, version, fileIndex, new Callback<JSONObject>() {
				@Override
				public void onSuccess(JSONObject result) {
					callback.onSuccess(result);
				}

				@Override
				public void onError(Throwable throwable) {
					Log.e(TAG, "Error occured while downloading update part " + fileIndex);
					// Only request failures carry an HTTP status; every other throwable is
					// forwarded unchanged in the else branch below.
					if (throwable instanceof RequestFailedException) {
						int statusCode = ((HttpRequestFailedException) throwable).getStatusCode();
						boolean doPause = false;
						// Any 4xx status, and also 503, is treated as the backend being
						// unreachable rather than as a hard server error. For example, 404 or 503
						// become UnreachableException, while 500 is forwarded as is.
						if (400 <= statusCode && statusCode < 500) {
							doPause = true;
						}
						if (statusCode == 503) {
							doPause = true;
						}

						// Wrapping in UnreachableException keeps the original throwable as the
						// cause, so the log and the caller still see the HTTP failure.
						if (doPause) {
							Log.i(TAG, "MACH backend unavailable, cannot download batch!");
							callback.onError(new UnreachableException(throwable));
						} else {
							Log.w(TAG, "Could not download an update batch due to a server error. Update downlaod terminated.");
							callback.onError(throwable);
						}
					} else {
						callback.onError(throwable);
					}
				}
			});
		}

		/**
		 * Runs the download as a one-element list through collectInOrder, then unwraps the list
		 * back into a single JSONObject for the queue's callback.
		 */
		@Override
		public void execute(Callback<JSONObject> callback) {
			AsyncTasks.AsyncJob<JSONObject> job = new AsyncTasks.AsyncJob<JSONObject>() {
				@Override
				public void execute(Callback<JSONObject> callback) {
					downloadPart(callback);
				}
			};
			// ForwardingCallback passes errors straight to the outer callback, so only the success
			// path needs overriding here.
			AsyncTasks.collectInOrder(Collections.singletonList(job), new ForwardingCallback<List<JSONObject>>(callback) {
				@Override
				public void onSuccess(List<JSONObject> list) {
					// An empty result list yields null. downloadBatches would then put that null
					// into its accumulator, and download's length check still counts it as an
					// entry.
					if (list.size() > 0) {
						callback.onSuccess(list.get(0));
					} else {
						callback.onSuccess(null);
					}
				}
			});
		}
	}

	/**
	 * Async job that pushes one file of the downloaded update to MACH, chunk by chunk, starting at
	 * startChunk. uploadFiles creates one per file and decides how to retry from the error it
	 * reports.
	 */
	class UploadFile implements AsyncTasks.AsyncJob<Void> {

        String version;
        int fileCount;
        int fileIndex;
		private int startChunk;
		private JSONArray files;

		public UploadFile(String version, int fileCount, int fileIndex, int startChunk, JSONArray files) {
            this.version = version;
            this.fileCount = fileCount;
            this.fileIndex = fileIndex;
            this.startChunk = startChunk;
			this.files = files;
        }

        /**
         * callback is the job's outer callback and is used only to report a user cancel; done
         * receives the file's success and every other error.
         */
        private void uploadChunks(Callback callback, Callback done) {
			try {
				Log.i(TAG, "pushing version `" + version + "` file " + fileIndex + "" + fileCount);
				// A fileIndex beyond the downloaded array fails the file with
				// IllegalArgumentException, for example index 3 when only 3 files (indexes 0 to 2)
				// are present.
				if (files.length() - 1 < fileIndex) {
					String exception = "" + fileIndex;
					Log.i(TAG, exception);
					done.onError(new IllegalArgumentException(exception));
					return;
				}
				JSONObject jsonObject = files.getJSONObject(fileIndex);
				final String fileName = (String) jsonObject.get("fileName");
				final String buffer = (String) jsonObject.get("buffer");
				// The file's buffer string is split into pieces of 204800 characters. A
				// 500000-character buffer gives 3 chunks, the last one holding 90800 characters.
				List<String> chunks = HexUtil.chunkString(buffer, 204800);
				byte[] bytes;
				// The MD5 digest is taken over the whole buffer, not a single chunk, and its hex
				// form is attached to every chunk request of this file.
				bytes = cipher.md5(buffer.getBytes());
				final String data = new String(HexUtil.toHexString(bytes));
				List<AsyncTasks.AsyncJob<Void>> jobs = new ArrayList<AsyncTasks.AsyncJob<Void>>(chunks.size());

				// Chunks before startChunk are skipped entirely, so a resumed transfer sends only
				// the remaining ones. totalChunks still reports the full count.
				for (int i = startChunk; i < chunks.size(); i++) {
					final int index = i;
					final String chunk = chunks.get(i);
					AsyncTasks.AsyncJob<Void> job = new AsyncTasks.AsyncJob<Void>() {
						@Override
						public void execute(final Callback<Void> done) {
							// The flag set by cancel() is checked before each chunk, so a stop
							// takes effect at the next chunk boundary rather than in the middle of
							// a request.
							if (cancelled.get() == true) {
								callback.onError(new UpdateStoppedException("Updated was cancelled."));
								return;
							}

							// Each chunk is wrapped as an update-batch request whose payload
							// carries the version, file number, file name, digest, chunk total and
							// the chunk itself.
							try {
								int nchunks = chunks.size();
								Log.d(TAG, "transferring file " + fileIndex + " chunk " + (index + 1) + "" + nchunks);
								JSONObject jsonPayload = new JSONObject();
								jsonPayload.put("chunkN", index);
								jsonPayload.put("buffer", chunk);
								JSONObject jsonUpdate = new JSONObject();
								jsonUpdate.put("version", version);
								jsonUpdate.put("fileN", fileIndex);
								jsonUpdate.put("fileName", fileName);
								jsonUpdate.put("", data);
								jsonUpdate.put("totalChunks", nchunks);
								jsonUpdate.put("payload", jsonPayload);
								JSONObject jsonBatch = new JSONObject();
								jsonBatch.put("type", "update-batch");
								jsonBatch.put("payload", jsonUpdate);
								// Recorded before sending so that, if this chunk fails,
								// uploadFiles knows which chunk to resume from.
								chunkIndex.set(index);
								// The round-trip time of each successful chunk feeds the running
								// average that drives the ETA in the notification.
								final long start = System.currentTimeMillis();
								machConnection.executeRequest(jsonBatch, new Callback<JSONObject>() {
									@Override
									public void onSuccess(JSONObject result) {
										Log.d(TAG, "chunk successfully transferred");
										try {
											long finish = System.currentTimeMillis();
											long difference = finish - start;
											// Progress errors are caught below so that a
											// notification failure never fails an otherwise
											// successful chunk.
											averageChunkTime = smoothedAverage(difference, averageChunkTime);
											notifyProgress(version, fileCount, nchunks, fileIndex, index, averageChunkTime);
										} catch (Throwable throwable) {
											Log.d(TAG, "Error updating notification progress.", throwable);
										}
										done.onSuccess(null);
									}
								
									@Override
									public void onError(Throwable throwable) {
										// Every transport failure becomes UnreachableException,
										// which uploadFiles treats as retryable instead of
										// cancelling the update.
										done.onError(new UnreachableException(throwable));
									}
								});
							} catch (Throwable t) {
								done.onError(t);
							}

						}
					};
					jobs.add(job);
				}
				// Chunks run strictly in order, so MACH receives chunk n only after chunk n-1
				// succeeded; the first failure ends the file with that error.
				AsyncTasks.collectInOrder(jobs, new ForwardingCallback<List<Void>>(done) {
					@Override
					public void onSuccess(List<Void> list) {
						Log.i(TAG, "file successfully uploaded");
						done.onSuccess(null);
					}
				});
			} catch (Throwable error) {
				done.onError(error);
			}
        }

        /**
         * Wraps uploadChunks as a single job through collectInOrder and flattens the result to a
         * plain Void success.
         */
        @Override
        public void execute(final Callback<Void> callback) {
            AsyncTasks.AsyncJob<Void> job = new AsyncTasks.AsyncJob<Void>() {
                @Override
                public void execute(Callback<Void> done) {
					uploadChunks(callback, done);
                }
            };
            // The outer callback is handed to uploadChunks as well, so a cancel inside a chunk job
            // reaches it directly rather than through the list result.
            AsyncTasks.collectInOrder(Collections.singletonList(job), new ForwardingCallback<List<Void>>(callback) {
				@Override
				public void onSuccess(List<Void> list) {
					callback.onSuccess(null);
				}
			});
        }
    }

	private final static String TAG = "AndroidMachUpdater";
	private final Context context;

	private final PelreVoApi api;
	final MachRepository database;
	final FenraRoStorage storage;
	final Scheduler scheduler;

	/**
	 * Download parts and file uploads each go through their own SequentialQueue; cancel() closes
	 * both.
	 */
	private final SequentialQueue<JSONObject> jsonQueue;
	private final SequentialQueue<Void> voidQueue;
	/**
	 * Used only for the MD5 digest of each file buffer; only the six-argument constructor sets it.
	 */
	private CryptoAlgorithm cipher;
	final ProgressNotification notification;

	private ProgressListener progressListener;

	private ProgressListener notificationListener;

	/**
	 * Carries every MACH request: update-query, update-init, update-batch, update-cancel and
	 * update-mach.
	 */
	Motorhome machConnection;
	
	/**
	 * Holds the most recently scheduled restore, status, retry or next-file task, so cancel() can
	 * stop it; each new schedule overwrites it.
	 */
	Cancellable pendingDownload;
	private Cancellable pendingBatch;
	/**
	 * Number of unreachable chunk failures tolerated before the whole transfer is cancelled on
	 * MACH and restarted from file 0.
	 */
	private static final int ALLOWED_FAILED_BATCH_TRANSFERS = 5;
	/**
	 * Index of the chunk most recently sent. Retries restart one chunk earlier than this value.
	 */
	final AtomicInteger chunkIndex = new AtomicInteger(0);
	/**
	 * Counts retryable failures across files. It is reset to 0 only after a successful update-init
	 * during a restart.
	 */
	final AtomicInteger failureCount = new AtomicInteger(0);
	/**
	 * Set by cancel() and cleared by startUpdate; chunk jobs read it before each send.
	 */
	final AtomicBoolean cancelled = new AtomicBoolean(false);
	/**
	 * NaN marks that no chunk has been timed yet, so smoothedAverage takes the first sample as is.
	 */
	Double averageChunkTime = Double.NaN;

	@Override
	public void configure(String macLabel, UartCommunicator uart, DeviceCommunicator communicator, LegacyMachVersions channelVersions) {
		// Intentionally left empty.
	}

	/**
	 * Uploads need both machConnection and cipher, and only this constructor sets them, so only
	 * instances built this way can run startUpdate.
	 */
	public MachUpdater(Context context, PelreVoApi api, Motorhome machConnection,
					   MachRepository database, CryptoAlgorithm cipher, Scheduler scheduler) {
		this(context, api, database, scheduler);
		this.machConnection = machConnection;
		this.cipher = cipher;
	}

	/**
	 * The notification is cancelled right after creation, so no progress notification stays
	 * visible until a transfer shows it again.
	 */
	public MachUpdater(Context context, PelreVoApi api, MachRepository database, Scheduler scheduler) {
		this.context = context;
		this.api = api;
		this.database = database;
		this.storage = new FenraRoStorage(context);

		this.scheduler = scheduler;
		jsonQueue = new SequentialQueue<JSONObject>(new LogcatLogger(TAG));
		voidQueue = new SequentialQueue<Void>(new LogcatLogger(TAG));
		cancelled.set(false);
		this.notification = new ProgressNotification(context, R.string.update_transfer_progress, 1234);
		notification.cancel();
	}

	@Override
	public void setConnection(String label, BasicBleCommunicator connection, Motorhome machConnection) {
		// Intentionally left empty.
	}

	/**
	 * Downloads files startFile through nFiles-1 one at a time, appending each result to acc. Each
	 * step schedules the next one, so the result is an array in file order.
	 */
	final void downloadBatches(final String deviceID, final String version, final int nFiles, final int startFile, final JSONArray acc, final Callback<JSONArray> callback) {
		// The recursion ends here, and acc is delivered with exactly one entry per file requested.
		if (startFile >= nFiles) {
			Log.i(TAG, "update downloaded successfully");
			callback.onSuccess(acc);
			return;
		}

		DownloadPart file = new DownloadPart(deviceID, version, nFiles, startFile);
		// Errors from a part pass straight to callback, so one failed file ends the whole download
		// with no retry at this level.
		jsonQueue.enqueue(file, new ForwardingCallback<JSONObject>(callback) {

			private void downloadNext(final String deviceID, final String version, final int nFiles, final int startFile, final JSONArray acc, final Callback callback) {
				downloadBatches(deviceID, version, nFiles, startFile + 1, acc, callback);
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				acc.put(jsonObject);
				if (progressListener != null) {
					// Progress counts completed files: the first of 4 files gives (0 + 1) * 100 /
					// 4 = 25 percent.
					progressListener.onProgress(version, (int)((float) (startFile + 1) * 100 / nFiles));
				}
				Log.d(TAG, "successfully downloaded batch " + (startFile + 1) + "" + nFiles);
				// The next file is requested 100 ms later through the scheduler; the handle lets
				// cancel() stop the chain between files.
				pendingBatch = scheduler.schedule(() -> downloadNext(deviceID, version, nFiles, startFile, acc, callback), 100);
			}
		});
	}

	/**
	 * Exponential moving average with weight 0.005 for the new sample. For example, a previous
	 * value of 1000 ms and a new sample of 2000 ms give 1000 + 1000 * 0.005 = 1005 ms, so the ETA
	 * changes slowly.
	 */
	final double smoothedAverage(Long currentChunkMillis, Double previousMillis) {
		final double alpha = 0.005;
		// The first sample after construction has no previous value, so it becomes the average
		// directly.
		if (Double.isNaN(previousMillis)) {
			return currentChunkMillis;
		}
		return previousMillis + (currentChunkMillis - previousMillis) * alpha;
	}

	/**
	 * First step of download: removes expired stored updates and always lets the chain continue.
	 */
	private void clearStorage(Callback callback) {
		storage.deleteExpiredUpdates();
		callback.onSuccess(new Pair<>(true, null));
	}

	/**
	 * Asks the backend for a newer version than currentVersion. On success it stores it in
	 * versionAccumulator[0] and records it in the database alias that restoreStoredUpdate checks
	 * later.
	 */
	private void fetchAvailableVersion(String currentVersion, String macId, ReleaseChannel versionType, String[] versionAccumulator, Callback callback) {
		Log.i(TAG, "fetching available update version from the server, current version: " + currentVersion);
		api.getLatestVersion(macId, currentVersion, versionType, new ForwardingCallback<String>(callback) {
			@Override
			public void onSuccess(String version) {
				// With no newer version, any stored update for the current version is deleted and
				// the step reports false. version[0] then stays null, which download's final
				// callback checks.
				if (version == null || version.isEmpty()) {
					Log.i(TAG, "no new versions found!");
					storage.deleteUpdate(currentVersion, versionType, RetryPolicy.AccessLevel.FULL.toString(), "_mach_update.json");
					callback.onSuccess(new Pair<>(false, null));
					return;
				}

				// The alias maps macId and currentVersion to the target version;
				// restoreStoredUpdate rejects a stored update whose updateVersion differs from it.
				versionAccumulator[0] = version;
				database.upsertAlias(macId, currentVersion, versionType, version);
				callback.onSuccess(new Pair<>(true, null));
			}
		});
	}

	/**
	 * Needs versionAccumulator[0] set by fetchAvailableVersion; it fills filesAccumulator[0] with
	 * versionInfo.nfiles and accumulator[0] with the full info object.
	 */
	private void fetchVersionInfo(String[] versionAccumulator, int[] filesAccumulator, JSONObject[] accumulator, Callback callback) {
		String version = versionAccumulator[0];
		Log.i(TAG, "fetching information about version `" + version + "`");
		final Callback<JSONObject> forward = new ForwardingCallback<JSONObject>(callback) {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					Log.d(TAG, "version info: " + result.toString());
					// A missing versionInfo or nfiles throws here, and the catch below turns that
					// into an error for the whole download.
					JSONObject info = result.getJSONObject("versionInfo");
					filesAccumulator[0] = info.getInt("nfiles");
					accumulator[0] = result;
					callback.onSuccess(new Pair<>(true, null));
				} catch (Throwable t) {
					onError(t);
				}
			}
		};

		api.getFirmwareInfo(version, forward);
	}

	/**
	 * Loads the stored update for currentVersion and checks every field the transfer needs. It
	 * fills the version, file count, file array and updateInfoHolder, then continues via
	 * doContinue; failures go to the caller's callback instead.
	 */
	private void restoreStoredUpdate(String currentVersion, ReleaseChannel updateType, Callback callback, String macId, String[] versionAccumulator, int[] filesAccumulator, JSONArray[] dataAccumulator, Callback doContinue) {
		String storedVersionString = storage.getUpdateAsString(currentVersion, updateType, "_mach_update.json");
		// With nothing stored, success is reported straight to the startUpdate caller and
		// doContinue is never called, so the transfer ends without touching MACH.
		if (storedVersionString == null) {
			Log.i(TAG, "No MACH update stored for current version: " + currentVersion + " and type " + updateType);
			callback.onSuccess(null);
			return;
		}

		JSONObject storedUpdate;
		try {
			storedUpdate = new JSONObject(storedVersionString);
		} catch (JSONException e) {
			Log.i(TAG, "Cannot cast stored update to JSON object for version: " + currentVersion + " and type " + updateType);
			callback.onSuccess(null);
			return;
		}

		// The database alias written during download must exist and name an update version for
		// currentVersion; otherwise the stored file is not used.
		DeviceInfo2 info = database.getAlias(macId);
		if (info == null || info.getUpdateVersion(currentVersion) == null) {
			String infoSring = "No MACH info stored or update version stored for id: " + macId + " and type " + updateType;
			Log.i(TAG, infoSring);
			callback.onError(new IllegalArgumentException(infoSring));
			return;
		}

		// Checks run in a fixed order, and the first missing or invalid field ends the restore
		// with an IllegalArgumentException naming it.
		try {
			if (!storedUpdate.has("updateVersion")) {
				callback.onError(new IllegalArgumentException("updateVersion not present in JSON object that we received. Update transfer cancelled."));
				return;
			}

			if (!storedUpdate.has("updateInfo")) {
				callback.onError(new IllegalArgumentException("updateInfo not present in JSON object that we received. Update transfer cancelled."));
				return;
			}

			if (!storedUpdate.has("update")) {
				callback.onError(new IllegalArgumentException("update not present in JSON object that we received. Update transfer cancelled."));
				return;
			}

			String updateVersion = storedUpdate.getString("updateVersion");
			String updateInfo = storedUpdate.getString("updateInfo");
			String update = storedUpdate.getString("update");
			// The version stored with the update must match the alias, so the app never sends a
			// stored update for a different target than the one the backend last reported.
			if (!info.getUpdateVersion(currentVersion).equals(updateVersion)) {
				callback.onError(new IllegalArgumentException("MACH info stored in the database doesnt contain the same updateVersion field that is in the update storage for current version. Update storage has " + updateVersion + " and mach info storage has " + info.getUpdateVersion(currentVersion)));
				return;
			}

			// Stored on the instance because update-init, both at start and after a failure
			// restart, sends this object as its payload.
			updateInfoHolder[0] = new JSONObject(updateInfo);

			if (!updateInfoHolder[0].has("versionInfo")) {
				callback.onError(new IllegalArgumentException("Update info doesn't contain versionInfo field that it should. Update transfer cancelled."));
				return;
			}

			JSONObject updateInfo2 = (JSONObject) updateInfoHolder[0].get("versionInfo");
			if (!updateInfo2.has("version") || !updateInfo2.has("nfiles")) {
				callback.onError(new IllegalArgumentException("Update version info doesn't contain version or nfiles field that it should. Update transfer cancelled."));
				return;
			}

			// Both the version string and the file count come from the stored versionInfo; an
			// empty version or a count of 0 stops the transfer.
			versionAccumulator[0] = (String) updateInfo2.get("version");
			if (versionAccumulator[0].isEmpty()) {
				callback.onError(new IllegalArgumentException("Update version is null or empty. Update transfer cancelled"));
				return;
			}

			// nfiles becomes files[0], the total that uploadFiles counts up to.
			filesAccumulator[0] = (Integer) updateInfo2.get("nfiles");
			if (filesAccumulator[0] == 0) {
				callback.onError(new IllegalArgumentException("Total files for update cannot be 0. Update transfer cancelled"));
				return;
			}

			// The stored update string is the JSON array of downloaded file objects, one per file,
			// that UploadFile indexes by file number.
			dataAccumulator[0] = new JSONArray(update);
			if (dataAccumulator[0].length() == 0) {
				callback.onError(new IllegalArgumentException("Update is NULL or its length is 0. Update transfer cancelled"));
				return;
			}

			// Only reached after every check passes, which lets startUpdate's job chain move on to
			// the status query.
			doContinue.onSuccess(new Pair<>(true, null));

		} catch (JSONException e) {
			callback.onError(e);
		}
	}

	/**
	 * Shared between restoreStoredUpdate, which fills it, and both update-init requests, which
	 * send it.
	 */
	JSONObject[] updateInfoHolder = new JSONObject[]{null};
	/**
	 * The restore runs 1 ms later on the scheduler, and pendingDownload keeps its handle for
	 * cancel().
	 */
	private void scheduleRestore(String currentVersion, ReleaseChannel updateType, Callback callback, String macId, String[] versionAccumulator, int[] filesAccumulator, JSONArray[] dataAccumulator, Callback doContinue) {
		pendingDownload = scheduler.schedule(() -> restoreStoredUpdate(currentVersion, updateType, callback, macId, versionAccumulator, filesAccumulator, dataAccumulator, doContinue), 1);
	}

	/**
	 * Sends update-query for the target version. MACH's reply gives the file and chunk to resume
	 * from, stored in filesAccumulator[1] and [2], and whether a transfer is already initialized.
	 */
	private void queryTransferStatus(String[] versionAccumulator, Callback callback, int[] filesAccumulator, boolean[] transferInitializedAccumulator) {
		try {
			Log.i(TAG, "fetching the current transfer status from MACH");
			JSONObject jsonPayload = new JSONObject();
			jsonPayload.put("version", versionAccumulator[0]);
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("type", "update-query");
			jsonRequest.put("payload", jsonPayload);
			machConnection.executeRequest(jsonRequest, new ForwardingCallback<JSONObject>(callback) {
				@Override
				public void onSuccess(JSONObject result) {
					try {
						// A reply whose success field is false is turned into an error, so a
						// failed query stops startUpdate before any upload.
						if (!result.getBoolean("success")) {
							throw new RuntimeException("Request failed! App layer returned non-success!");
						}
						JSONObject payload = result.getJSONObject("payload");
						boolean alreadyInitialized = payload.getBoolean("initialized");
						int fileCount = payload.getInt("fileCount");
						int chunkCount = payload.getInt("chunkCount");
						// These slots keep MACH's reported position; files[0] from the restore
						// step is left as the total.
						filesAccumulator[1] = fileCount;
						filesAccumulator[2] = chunkCount;
						transferInitializedAccumulator[0] = alreadyInitialized;
						callback.onSuccess(new Pair<>(true, null));
					} catch (Throwable throwable) {
						callback.onError(throwable);
					}
				}
			});
		} catch (Throwable throwable) {
			callback.onError(throwable);
		}
	}

	/**
	 * Runs the status query 1 ms later, and pendingDownload keeps the handle for cancel().
	 */
	private void scheduleTransferStatus(String[] versionAccumulator, int[] filesAccumulator, boolean[] transferInitializedAccumulator, Callback callback) {
		pendingDownload = scheduler.schedule(() -> queryTransferStatus(versionAccumulator, callback, filesAccumulator, transferInitializedAccumulator), 1);
	}

	/**
	 * Sends update-mach, which tells MACH the transfer is complete; only the reply's arrival
	 * matters, not its content.
	 */
	private void sendStartRequest(Motorhome machConnection, Callback callback) {
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("type", "update-mach");
			// A missing connection is reported as IllegalStateException instead of failing inside
			// executeRequest.
			if (machConnection != null) {
				machConnection.executeRequest(jsonRequest, new ForwardingCallback<JSONObject>(callback) {

					@Override
					public void onSuccess(JSONObject result) {
						callback.onSuccess(null);
					}
				});
			} else {
				callback.onError(new IllegalStateException("Motorhome instance is NULL! Cannot send 'update-mach' request to MACH!"));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error creating JSON request for starting MACH update.", e);
			callback.onError(e);
		}
	}

	/**
	 * The start request goes out 1000 ms after the last file. This handle is not stored, so
	 * cancel() does not reach this delay.
	 */
	private void scheduleStart(Motorhome machConnection, Callback callback) {
		scheduler.schedule(() -> sendStartRequest(machConnection, callback), 1000);
	}

	/**
	 * Runs the delayed start request as a single in-order job and reports success once MACH
	 * answers.
	 */
	private void finishUpdate(Motorhome machConnection, Callback<Void> callback) {
		List<AsyncTasks.AsyncJob<Void>> jobs = new ArrayList<>();
		jobs.add(done -> scheduleStart(machConnection, done));
		AsyncTasks.collectInOrder(jobs, new ForwardingCallback<List<Void>>(callback) {
			@Override
			public void onSuccess(List<Void> list) {
				Log.e(TAG, "Finalizing MACH update succeeded!");
				callback.onSuccess(null);
			}
		});
	}

	/**
	 * Uploads files startFile through nFiles-1, resuming the first one at startChunk and later
	 * ones at chunk 0, then finishes the update on MACH. All retry and restart decisions for the
	 * transfer are made in the queue callback below.
	 */
	final void uploadFiles(final String deviceID, final String version, final int nFiles, final int startFile, final int startChunk, final JSONArray data, final Callback<Void> callback) {
		// Past the last file the notification is removed and update-mach is sent. Either outcome
		// of that request reports success to the caller, because the file transfer itself is
		// already done.
		if (startFile >= nFiles) {
			Log.i(TAG, "update successfully transferred to MACH.");
			notification.cancel();
			finishUpdate(machConnection, new Callback<Void>() {
				@Override
				public void onSuccess(Void unused) {
					Log.d(TAG, "Received callback after starting update on MACH. Update procedure from app point of view is finished.");
					callback.onSuccess(null);
				}

				@Override
				public void onError(Throwable throwable) {
					callback.onSuccess(null);
				}
			});
			return;
		}

		Log.d(TAG, "resuming update transfer to `" + version + ", file " + (startFile + 1) + "/" + nFiles);
		// All uploads share voidQueue, so a file job starts only after the previous one has left
		// the queue.
		UploadFile file = new UploadFile(version, nFiles, startFile, startChunk, data);
		voidQueue.enqueue(file, new Callback<Void>() {

			private void retryBatchAt(final String deviceID,
									  final String version,
									  final int nFiles, final int startFile,
									  final int startChunk, final JSONArray data,
									  final Callback callback) {
				uploadFiles(deviceID, version, nFiles, startFile, startChunk, data, callback);
			}

			// Moves on to the next file at chunk 0, since the current one finished.
			private void retryBatch(final String deviceID, final String version,
									final int nFiles, final int startFile,
									final JSONArray data, final Callback callback) {
				uploadFiles(deviceID, version, nFiles, startFile+1, 0, data, callback);
			}

			@Override
			public void onSuccess(Void unused) {
				Log.d(TAG, "successfully transferred batch " + (startFile + 1) + "" + nFiles);
				// The next file is started 1 ms later through the scheduler instead of directly,
				// and the handle lets cancel() stop it.
				pendingDownload = scheduler.schedule(() -> retryBatch(deviceID, version, nFiles, startFile, data, callback), 1);
			}

			@Override
			public void onError(Throwable throwable) {
				// Only UnreachableException, produced for transport failures of single chunks, is
				// retried; other errors either stop or cancel the update.
				if (throwable instanceof UnreachableException) {
					Log.e(TAG, "Failed to transfer batch of file " + (startFile + 1) + " out of " + nFiles + " files.");
					int failed = failureCount.incrementAndGet();
					// On the fifth retryable failure the update is cancelled on MACH,
					// re-initialized with updateInfoHolder[0] and restarted at file 0, chunk 0.
					if (failed >= ALLOWED_FAILED_BATCH_TRANSFERS) {
						try {
							JSONObject jsonPayload = new JSONObject();
							jsonPayload.put("version", version);
							JSONObject jsonRequest = new JSONObject();
							jsonRequest.put("type", "update-cancel");
							jsonRequest.put("payload", jsonPayload);
							// If update-cancel fails, the ForwardingCallback passes that error to
							// the caller and no restart happens.
							machConnection.executeRequest(jsonRequest, new ForwardingCallback<JSONObject>(callback) {
								@Override
								public void onSuccess(JSONObject result) {
									Log.i(TAG, "The update was successfully cancelled!");
									if (notification != null) {
										notification.cancel();
									}
									try {
										Log.d(TAG, "Sending request to restart update to version " + version);
										JSONObject jsonRequest = new JSONObject();
										jsonRequest.put("type", "update-init");
										jsonRequest.put("payload", updateInfoHolder[0]);
										// update-init reuses the payload from the stored update,
										// so MACH starts a clean transfer of the same version.
										machConnection.executeRequest(jsonRequest, new ForwardingCallback<JSONObject>(callback) {
											private void resumeUpload(final String version, final int nFiles, final JSONArray data, final Callback callback) {
												uploadFiles(deviceID, version, nFiles, 0, 0, data, callback);
											}

											@Override
											public void onSuccess(JSONObject result) {
												Log.d(TAG, "Updated to version " + version + " successfully initialized.");
												if (notification != null) {
													notification.show();
												}
												// The restart runs 2 ms later, and the counter is
												// reset so the new attempt again gets the full
												// number of retries.
												pendingDownload = scheduler.schedule(() -> resumeUpload(version, nFiles, data, callback), 2);
												failureCount.set(0);
											}
										});
									} catch (Throwable throwable) {
										Log.e(TAG, "Error building request for MACH update restart.", throwable);
									}
								}
							});
						} catch (Throwable t) {
							Log.e(TAG, "Error building or sending request for MACH update restart.", t);
							callback.onError(t);
						}
					} else {
						// Below the limit, the same file is retried one chunk before the last one
						// sent. A failure while sending chunk 7 resumes at chunk 6, and a failure
						// at chunk 0 resumes at 0.
						int update = 0;
						if (chunkIndex.get() > 0) {
							update = chunkIndex.get() - 1;
						}
						int retryChunk = update;
						pendingDownload = scheduler.schedule(() -> retryBatchAt(deviceID, version, nFiles, startFile, retryChunk, data, callback) , 2);
					}
				} else if (throwable instanceof UpdateStoppedException) {
					Log.d(TAG, "Update transfer to MACH was stopped.");
					callback.onError(throwable);
				} else {
					// Any other error first sends update-cancel for this version. The caller then
					// gets the original error, or the cancel request's own error if that fails.
					try {
						Log.e(TAG, "Exception while uploading batch! Cancelling update!", throwable);
						JSONObject jsonPayload = new JSONObject();
						jsonPayload.put("version", version);
						JSONObject jsonRequest = new JSONObject();
						jsonRequest.put("type", "update-cancel");
						jsonRequest.put("payload", jsonPayload);
						machConnection.executeRequest(jsonRequest, new Callback<JSONObject>() {
							@Override
							public void onSuccess(JSONObject result) {
								Log.i(TAG, "The update was successfully cancelled!");
								callback.onError(throwable);
							}

							@Override
							public void onError(Throwable throwable) {
								Log.e(TAG, "Failed to cancel the update! Exception while sending the `update-cancel` request!", throwable);
								callback.onError(throwable);
							}
						});
					} catch (Throwable t) {
						Log.w(TAG, "Failed to cancel update! Exception while forming the `update-cancel` request!");
						callback.onError(t);
					}
				}
			}
		});
	}

	/**
	 * Turns a file and chunk position into a percent and an ETA, then reports them to the
	 * notification listener and the progress notification.
	 */
	void notifyProgress(String version, int fileCount, int chunkCount, int fileIndex,
						int chunkIndex, double mean) {
		// The chunk count of the current file is applied to every file. With 3 files of 10 chunks,
		// file 1 and chunk 4 give 14 of 30 chunks, which floors to 46 percent.
		double total = fileCount * chunkCount;
		double progress = fileIndex * chunkCount + chunkIndex;
		int percent = (int) Math.floor(progress / total * 100);
		if (percent > 100) {
			percent = 100;
		}
		if (notificationListener != null) {
			notificationListener.onProgress(version, percent);
		}
		// Remaining chunks multiplied by the smoothed chunk time give the ETA. With a 500 ms mean
		// and 16 chunks left, that is 500 * 16 / 1000 = 8 seconds.
		double expectedSeconds = mean * (total - progress) / 1000;
		int duration = (int) Math.floor(expectedSeconds);
		String progressMessage = context.getString(R.string.update_transfer_progress, percent);
		String approxEta = EtaFormatter.formatEta(context, duration);
		String fullMessage = progressMessage + " " + context.getString(R.string.approximately_time_left, approxEta);
		notification.updateProgress(percent, fullMessage);
	}

	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

	public void setNotificationListener(ProgressListener listener) {
		notificationListener = listener;
	}

	public void clearProgressListener() {
		progressListener = null;
	}

	public void clearNotificationListener() {
		notificationListener = null;
	}

	/**
	 * Stops the download or transfer by closing both queues, cancelling pending scheduled tasks
	 * and setting the cancelled flag. It returns true only if every close and cancel reported
	 * success; the non-short-circuit & makes sure both queues are closed even if the first close
	 * fails.
	 */
	@Override
	public boolean cancel() {
		/**
		 * Add the flag, that the communication with MACH should seize.
		 */
		boolean success = voidQueue.close() & jsonQueue.close();
		if (pendingDownload != null) {
			success &= pendingDownload.cancel();
		}
		if (pendingBatch != null) {
			success &= pendingBatch.cancel();
		}
		// The flag is set after the queues close, and chunk jobs that are already running see it
		// before sending their next chunk.
		cancelled.set(true);

		notification.cancel();
		return success;
	}

	/**
	 * Transfers a previously downloaded update to MACH. The stored update is restored and the
	 * transfer status queried, then the transfer starts fresh or resumes where MACH reports it
	 * stopped.
	 */
	@Override
	public void startUpdate(String macId, String currentVersion, ReleaseChannel updateType, Callback<Void> callback) {
		Log.i(TAG, "starting update transfer procedure from version " + currentVersion + " and release type " + updateType);

		// Cleared here so that a cancel() from an earlier run does not stop this transfer at its
		// first chunk.
		cancelled.set(false);
		String[] version = new String[]{null};
		// total files, file to resume from, chunk to resume from
		int[] files = new int[3];
		// Single-element arrays let the lambdas in the job list write results that the final
		// callback reads.
		boolean[] initialized = new boolean[]{false};
		JSONArray[] data = new JSONArray[]{null};

		// The restore must run before the status query, because the query sends the version that
		// the restore writes into version[0].
		List<AsyncTasks.AsyncJob<Pair<Boolean, Void>>> jobs = Arrays.asList(
				done -> scheduleRestore(currentVersion, updateType, callback, macId, version, files, data, done),
				done -> scheduleTransferStatus(version, files, initialized, done)
		);

		// If fewer results than jobs come back, the chain stopped early, and the transfer ends
		// with success and nothing sent.
		AsyncTasks.collectUntilFalse(jobs, new Callback<List<Void>>() {
			@Override
			public void onSuccess(List<Void> result) {
				try {
					if (result.size() != jobs.size()) {
						callback.onSuccess(null);
						return;
					}
					boolean alreadyInitialized = initialized[0];
					int nfiles = files[0];
					int startFile = files[1];
					int startChunk = files[2];
					// MACH's reported chunk count is stepped back by one, so a count of 5 resumes
					// at chunk index 4 and that chunk is sent again.
					if (startChunk > 0) {
						startChunk--;
					}
					String updateVersion = version[0];
					JSONArray updateData = data[0];
					// With no transfer initialized on MACH, update-init is sent first, and the
					// upload always starts from file 0, chunk 0, ignoring the reported position.
					if (!alreadyInitialized) {
						JSONObject jsonPayload = updateInfoHolder[0];
						JSONObject jsonRequest = new JSONObject();
						jsonRequest.put("type", "update-init");
						jsonRequest.put("payload", jsonPayload);

						machConnection.executeRequest(jsonRequest, new ForwardingCallback<JSONObject>(callback) {
							@Override
							public void onSuccess(JSONObject result) {
								notification.show();
								uploadFiles(macId, updateVersion, nfiles, 0, 0, updateData, callback);
							}
						});
					} else {
						notification.show();
						uploadFiles(macId, updateVersion, nfiles, startFile, startChunk, updateData, callback);
					}
				} catch (Throwable t) {
					onError(t);
				}
			}

			@Override
			public void onError(Throwable throwable) {
				Log.e(TAG, "Update transfer to MACH failed!", throwable);
				callback.onError(throwable);
			}
		});
	}

	/**
	 * Checks the backend for a newer version and, unless that version is already stored, downloads
	 * all its files and saves them with the version info. A later startUpdate then reads that
	 * stored update.
	 */
	@Override
	public void download(String macId, String currentVersion, ReleaseChannel updateType, Callback<Void> callback) {
		Log.i(TAG, "starting update download procedure");

		final String[] version = new String[]{null};
		final int[] nfiles = new int[1];
		final JSONObject[] info = new JSONObject[]{null};
		// The steps share the version, nfiles and info arrays: each later step reads what the one
		// before it wrote.
		List<AsyncTasks.AsyncJob<Pair<Boolean, Void>>> jobs = Arrays.asList(
				done -> clearStorage(done),
				done -> fetchAvailableVersion(currentVersion, macId, updateType, version, done),
				done -> fetchVersionInfo(version, nfiles, info, done)
		);
		AsyncTasks.collectUntilFalse(jobs, new ForwardingCallback<List<Void>>(callback) {

			@Override
			public void onSuccess(List<Void> result) {
				String versionToUpdate = version[0];
				// A null version means fetchAvailableVersion found nothing newer, so the procedure
				// ends with success and no download.
				if (versionToUpdate == null) {
					Log.i(TAG, "Update version is not available. Cancelling update download procedure.");
					callback.onSuccess(null);
					return;
				}
				int numberOfFiles = nfiles[0];
				String messageInfo = info[0].toString();
				// An update already stored for this source version, channel and target is not
				// downloaded again.
				if (storage.hasUpdate(RetryPolicy.AccessLevel.FULL.toString(), currentVersion, updateType, versionToUpdate, "_mach_update.json")) {
					Log.i(TAG, "Update from version " + currentVersion + " to version " + versionToUpdate + " and release type " + updateType + " is already downloaded and stored.");
					callback.onSuccess(null);
					return;
				}
				downloadBatches(macId, versionToUpdate, numberOfFiles, 0, new JSONArray(), new ForwardingCallback<JSONArray>(callback) {
					@Override
					public void onSuccess(JSONArray data) {
						Log.i(TAG, "Update download from backend finished.");

						// A short array means parts were lost, so nothing is stored and the caller
						// gets an error with both counts.
						if (data.length() != numberOfFiles) {
							callback.onError(new IllegalArgumentException("Update from backend finished, but the number of files downloaded doesn't match the number of files that update should contain! Update will not be stored into the database. Number of downloaded files: " + data.length() + "number of files that update has: " + numberOfFiles));
							return;
						}

						Log.i(TAG, "Storing update version " + versionToUpdate + " to local database.");

						String accessLevel = RetryPolicy.AccessLevel.FULL.toString();
						// Both the version info JSON and the downloaded files are stored under the
						// FULL access level, matching what fetchAvailableVersion deletes when no
						// version is found.
						storage.saveUpdateInfo(accessLevel, currentVersion, updateType, versionToUpdate, messageInfo, data.toString());
						callback.onSuccess(null);
					}
				});
			}
		});
	}
}
