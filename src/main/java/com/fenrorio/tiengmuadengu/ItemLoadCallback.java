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
		// Only codes -3 and -1 record the message. Every other error code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastErrorMessage = message;
		}
	}
}
