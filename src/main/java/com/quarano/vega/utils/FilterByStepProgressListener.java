/*
 * Throttles progress callbacks, forwarding one only after the completed fraction moves more than
 * stepRatio away from the last forwarded fraction.
 */
package com.quarano.vega.utils;

public class FilterByStepProgressListener implements IoProgressListener {
	private IoProgressListener listener;
	private double stepRatio;
	private double lastRatio = 0;
	
	public FilterByStepProgressListener(IoProgressListener listener, double stepRatio) {
		this.listener = listener;
		this.stepRatio = stepRatio;
	}
	
	@Override
	public void progress(long progress, long total) {
		if (listener == null) {
			return;
		}
		// A total of 0 counts as ratio 0; since lastRatio starts at 0, with stepRatio 0.1 the
		// first forward happens above 0.1.
		double ratio = total == 0 ? 0 : (double)progress * 1.0d / (double)total * 1.0d;
		if (Math.abs(lastRatio - ratio) > stepRatio) {
			listener.progress(progress, total);
			lastRatio = ratio;
		}
	}

}
