package com.fenrorio.tiengmuadengu;

final class ItemLoadCallback implements LoadResultRequest.ResultCallback {
	final Audioplayer_1627287580_e107c3dc1f outer;
	final AudioItem item;
	ItemLoadCallback(Audioplayer_1627287580_e107c3dc1f outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override public final void onResult(LoadResult result) {
		outer.onLoadResult(this.item, result);
	}

	@Override public final void onError(String message, int errorCode) {
		// Only a download that did not start or that failed records the message. Every other error
		// code is ignored.
		if (errorCode == LoadResultRequest.ERROR_NOT_STARTED || errorCode == LoadResultRequest.ERROR_DOWNLOAD_FAILED) {
			outer.lastErrorMessage = message;
		}
	}
}
