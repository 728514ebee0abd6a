/*
 * Closes dialog 3 and cancels the info timeout, then fills the info fields from the AudioItem
 * alone, using its title and description and leaving the other fields blank. It then marks the
 * info dialog pending and shows dialog 2.
 */
package com.fenrorio.tiengmuadengu;

final class TrackInfoFallback implements Runnable {
	final Audioplayer_1627287580_e107c3dc1f outer;
	final AudioItem item;
	TrackInfoFallback(Audioplayer_1627287580_e107c3dc1f outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override public final void run() {
		outer.removeDialog(3);
		outer.cancelInfoTimeout();
		outer.updateViews();
		outer.infoTitle = this.item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = this.item.description;
		outer.prepareInfoDialog();
		outer.infoDialogPending = true;
		outer.showDialog(2);
	}
}
