/*
 * Holds the progress, completion and error state of one message's media transfer, and reads and
 * writes that state as JSON through Gson. A transfer is either a download (download, then
 * decryption) or an upload (optional compression, then encryption, hashing and upload). Progress
 * sits on one processed/total scale made by adding up a budget for each phase, and each
 * setXxxProcessed method maps a 0–100 phase percentage onto that scale by adding the budgets of
 * the phases before it. Factory methods build the starting states, and needsDownload reads a
 * stored status from a message's meta info to decide whether a download is still pending.
 */
package com.quarano.vega.db.model;

import com.quarano.vega.R;
import com.quarano.vega.utils.json.JsonUtils;
import com.google.gson.annotations.SerializedName;

public class MediaDownloadStatus {

	/**
	 * Per-phase budgets in progress units. A download totals 100 + 100 = 200, and an upload totals
	 * 100 + 20 + 100 = 220 plus any compression budget.
	 */
	public static final Long MEDIA_DOWNLOAD_TOTAL = 100L;
	public static final Long MEDIA_DECRYPTION_TOTAL = 100L;
	public static final Long MEDIA_FILE_ENCRYPTION_TOTAL = 100L;
	public static final Long MEDIA_FILE_HASHING_TOTAL = 20L;
	public static final Long MEDIA_FILE_UPLOAD_TOTAL = 100L;

	/**
	 * Known value for errorType.
	 */
	public static final int ERROR_FILE_LIMITATION = 1;

	/**
	 * Gson fills objects through the no-arg constructor, so JSON that has no "download" key still
	 * reads back as a download.
	 */
	private boolean download = true;
	private boolean finished;
	private boolean error;
	private Integer errorType;

	private Long processed;
	private Long total;

	/**
	 * Stored in JSON under the key "downloadId".
	 */
	@SerializedName("downloadId")
	private Long downloadInfoId;

	private String tempFile;

	private ProgressType progressType;
	private Long progressProcessed;
	private Long progressTotal;

	/**
	 * Transient, so it is left out of JSON and parse never restores it.
	 */
	private transient MessageEntry messageEntry;

	private String file;

	/**
	 * Progress units held for the compression phase at the start of the upload scale. Null means
	 * no compression and counts as 0 in the setters below.
	 */
	private Long compressionTotal;

	public MediaDownloadStatus() {
	}

	/**
	 * Copies every field, and the copy refers to the same messageEntry object.
	 */
	public MediaDownloadStatus(final MediaDownloadStatus other) {
		final MediaDownloadStatus downloadStatus = this;

		downloadStatus.download = other.download;
		downloadStatus.finished = other.finished;
		downloadStatus.error = other.error;
		downloadStatus.errorType = other.errorType;

		downloadStatus.processed = other.processed;
		downloadStatus.total = other.total;

		downloadStatus.downloadInfoId = other.downloadInfoId;

		downloadStatus.tempFile = other.tempFile;

		downloadStatus.progressType = other.progressType;
		downloadStatus.progressProcessed = other.progressProcessed;
		downloadStatus.progressTotal = other.progressTotal;

		downloadStatus.messageEntry = other.messageEntry;

		downloadStatus.file = other.file;
		downloadStatus.compressionTotal = other.compressionTotal;
	}

	public MediaDownloadStatus(final boolean finished, final boolean download, final boolean error, final Long processed, final Long total) {
		this.finished = finished;
		this.download = download;
		this.error = error;
		this.processed = processed;
		this.total = total;
	}

	/**
	 * Null or empty input gives a download status marked as error with null counts. For that
	 * status needsDownload returns false and getPercentageStatus returns 1. Any exception Gson
	 * throws on malformed JSON is passed on to the caller.
	 */
	public static MediaDownloadStatus parse(final String jsonString) {
		if (jsonString != null && !jsonString.isEmpty()) {
			return JsonUtils.gson.fromJson(jsonString, MediaDownloadStatus.class);
		}
		return new MediaDownloadStatus(false, true, true, null, null);
	}

	public String toJson() {
		return JsonUtils.gson.toJson(this);
	}

	/**
	 * Returns processed/total as a fraction, e.g. 55 of 220 gives 0.25. It returns 1 when finished
	 * or when either count is null.
	 */
	public double getPercentageStatus() {
		if (finished) {
			return 1;
		}
		if (processed == null || total == null) {
			return 1;
		}
		// Avoids dividing by zero.
		if (total == 0) {
			return 0;
		}
		return processed.doubleValue() / total.doubleValue();
	}

	public boolean isUpload() {
		return !download;
	}

	public boolean isDownload() {
		return download;
	}

	public void setDownload(final boolean download) {
		this.download = download;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(final boolean finished) {
		this.finished = finished;
	}

	public Long getProcessed() {
		return processed;
	}

	public void setProcessed(final Long processed) {
		this.processed = processed;
	}

	public Long getTotal() {
		return total;
	}

	public void setTotal(final Long total) {
		this.total = total;
	}

	public boolean isError() {
		return error;
	}

	public void setError(final boolean error) {
		this.error = error;
	}

	public MessageEntry getMessageEntry() {
		return messageEntry;
	}

	public void setMessageEntry(final MessageEntry messageEntry) {
		this.messageEntry = messageEntry;
	}

	public String getTempFile() {
		return tempFile;
	}

	public void setTempFile(final String tempFile) {
		this.tempFile = tempFile;
	}

	public static MediaDownloadStatus cleanDownloadStatus() {
		// Fresh download with 0 progress on a total of 200.
		return new MediaDownloadStatus(false, true, false, null, MEDIA_DOWNLOAD_TOTAL + MEDIA_DECRYPTION_TOTAL);
	}

	/**
	 * Expects a non-null entry. Returns true only for an action-required message with downloads
	 * whose stored "downloadStatus" is a download that is neither finished nor in error. A missing
	 * entry parses to an error status, so the result is false.
	 */
	public static boolean needsDownload(final MessageEntry messageEntry) {
		if (!messageEntry.isActionRequired()) {
			return false;
		}

		if (!messageEntry.getOrParseMessagePayload().hasDownloads()) {
			return false;
		}

		final String downloadStatusMeta = messageEntry.getMetaInfo().get("downloadStatus");
		final MediaDownloadStatus downloadStatus = parse(downloadStatusMeta);
		if (downloadStatus.isUpload()) {
			return false;
		}
		if (downloadStatus.isFinished()) {
			return false;
		}
		if (downloadStatus.isError()) {
			return false;
		}

		return true;
	}

	public static MediaDownloadStatus uploadStartedStatus(final Long longRunOpsTotal) {
		// With a compression budget of 50 the total becomes 220 + 50 = 270. With null, the total
		// stays 220.
		final MediaDownloadStatus downloadStatus = new MediaDownloadStatus(false, false, false, null, MEDIA_FILE_ENCRYPTION_TOTAL + MEDIA_FILE_HASHING_TOTAL + MEDIA_FILE_UPLOAD_TOTAL);
		downloadStatus.setCompressionTotal(longRunOpsTotal);
		if (longRunOpsTotal != null) {
			downloadStatus.setTotal(downloadStatus.getTotal() + longRunOpsTotal);
		}
		return downloadStatus;
	}

	public static MediaDownloadStatus uploadedStatus() {
		// Finished with null counts, so its percentage is 1.
		final MediaDownloadStatus downloadStatus = new MediaDownloadStatus(true, false, false, null, null);
		return downloadStatus;
	}

	public void setFile(final String file) {
		this.file = file;
	}

	public String getFile() {
		return file;
	}

	public Long getDownloadInfoId() {
		return downloadInfoId;
	}

	public void setDownloadInfoId(final Long downloadInfoId) {
		this.downloadInfoId = downloadInfoId;
	}

	public ProgressType getProgressType() {
		return progressType;
	}

	public void setProgressType(final ProgressType progressType) {
		this.progressType = progressType;
	}

	/**
	 * Unlike setProgressType, this also clears the phase counters so the new phase starts from
	 * nothing.
	 */
	public void switchProgressType(final ProgressType progressType) {
		this.progressType = progressType;
		progressTotal = null;
		progressProcessed = null;
	}

	public Long getProgressProcessed() {
		return progressProcessed;
	}

	public void setProgressProcessed(final Long progressProcessed) {
		this.progressProcessed = progressProcessed;
	}

	public Long getProgressTotal() {
		return progressTotal;
	}

	public void setProgressTotal(final Long progressTotal) {
		this.progressTotal = progressTotal;
	}

	public Long getCompressionTotal() {
		return compressionTotal;
	}

	public void setCompressionTotal(final Long compressionTotal) {
		this.compressionTotal = compressionTotal;
	}

	@Override
	public String toString() {
		return "MediaDownloadStatus{" +
						"download=" + download +
						", finished=" + finished +
						", error=" + error +
						", processed=" + processed +
						", total=" + total +
						", downloadInfoId=" + downloadInfoId +
						", messageEntry=" + messageEntry +
						'}';
	}

	/**
	 * Keeps processed and total and clears only the phase data and the compression budget.
	 */
	public void finish() {
		this.error = false;
		this.finished = true;
		this.progressType = null;
		this.progressProcessed = null;
		this.progressTotal = null;
		this.compressionTotal = null;
	}

	public void onError() {
		this.error = true;
		this.compressionTotal = null;
	}

	/**
	 * Places upload progress after compression, encryption and hashing, using integer division.
	 * For example, compression 50 and upload 40% give 50 + 100 + 20 + 40 = 210 of 270.
	 */
	public void setUploadProcessed(long processed) {
		final Long compressionTotal = this.compressionTotal;
		this.processed = (compressionTotal != null ? compressionTotal : 0)
										+ MEDIA_FILE_ENCRYPTION_TOTAL
										+ MEDIA_FILE_HASHING_TOTAL
										+ MEDIA_FILE_UPLOAD_TOTAL * processed / 100;
	}

	/**
	 * Compression 50 at 60% gives 50 * 60 / 100 = 30.
	 */
	public void setVideoCompressedProcessed(final long progress) {
		final Long compressionTotal = this.compressionTotal;
		this.processed = (compressionTotal != null ? compressionTotal : 0) * progress / 100;
	}

	/**
	 * Compression 50 and encryption 30% give 50 + 30 = 80.
	 */
	public void setEncryptionProcessed(final long progress) {
		final Long compressionTotal = this.compressionTotal;
		this.processed = (compressionTotal != null ? compressionTotal : 0)
										+ MEDIA_FILE_ENCRYPTION_TOTAL * progress / 100;
	}

	/**
	 * Compression 50 and hashing 50% give 50 + 100 + 10 = 160.
	 */
	public void setHashingProcessed(final long progress) {
		final Long compressionTotal = this.compressionTotal;
		this.processed = (compressionTotal != null ? compressionTotal : 0)
										+ MEDIA_FILE_ENCRYPTION_TOTAL
										+ MEDIA_FILE_HASHING_TOTAL * progress / 100;
	}

	public Integer getErrorType() {
		return errorType;
	}

	public void setErrorType(final Integer errorType) {
		this.errorType = errorType;
	}

	/**
	 * Phases written to JSON as the digits "0" to "5", each with a string resource for its label.
	 * HASHING and UPLOAD share the same label.
	 */
	public enum ProgressType {
		@SerializedName("0")
		COMPRESSION(R.string.processing),
		@SerializedName("1")
		ENCRYPTION(R.string.encrypting),
		@SerializedName("2")
		HASHING(R.string.uploading),
		@SerializedName("3")
		UPLOAD(R.string.uploading),
		@SerializedName("4")
		DECRYPTION(R.string.decrypting),
		@SerializedName("5")
		DOWNLOAD(R.string.downloading);

		private int stringId;

		private ProgressType(final int stringId) {
			this.stringId = stringId;
		}

		public int getStringId() {
			return stringId;
		}
	}
}
