/*
 * Passes one item's stats fetch back to an Audio366904 screen: data goes to onStreamStatsLoaded,
 * and some errors leave their reason.
 */
package song.gururandawa.isharetere;

final class Audio366904_StreamInfoCallback implements DataFetcher.Listener{

	final Audio366904 outer;
	final AudioItem item;
	
	Audio366904_StreamInfoCallback(Audio366904 outer, AudioItem item){
		this.outer 	= outer;
		this.item 	= item;
	}
	
	@Override
	public void onError(String reason, int reasonCode) {
		// Only these codes keep the reason.
		if (reasonCode != -3 && reasonCode != -1) {
			return;
		}
		// A later kept error overwrites an earlier message.
		outer.fetchErrorMessage = reason;
	}

	@Override
	public void onDataLoaded(final FetchedData data) {
		this.outer.onStreamStatsLoaded(this.item, data);
	}
	
}
