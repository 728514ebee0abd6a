/*
 * Receives fetched track info, closes dialog 3, cancels the info timeout and fills the activity's
 * info fields. Artist, album and genre come from the info, and title and description come from the
 * item. Then it marks the dialog pending and shows dialog 2.
 */
package com.fenrorio.tiengmuadengu;

final class TrackInfoReceiver implements TrackInfoCallback {
	final Audioplayer_1627287580_e107c3dc1f outer;
	final AudioItem item;
	TrackInfoReceiver(Audioplayer_1627287580_e107c3dc1f outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.cancelInfoTimeout();
		outer.infoTitle = this.item.title;
		// A null info leaves artist, album and genre blank, which matches the result of the
		// fallback.
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = this.item.description;
		outer.prepareInfoDialog();
		outer.infoDialogPending = true;
		outer.updateViews();
		outer.showDialog(2);
	}
}
