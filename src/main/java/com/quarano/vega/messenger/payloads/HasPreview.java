/*
 * Accessors for preview data a payload may embed, with a check for whether any is present.
 */
package com.quarano.vega.messenger.payloads;

public interface HasPreview {

	String getPreviewData();
	void setPreviewData(String previewData);
	boolean hasPreviewEmbedded();

}
