package song.gururandawa.isharetere;

/**
 * Bound to one AudioItem. Loaded data goes to onStreamStatsLoaded together with that item.
 */
final class Audio366900_StreamInfoCallback implements DataFetcher.Listener{

	final Audio366900 outer;
	final AudioItem item;
	
	Audio366900_StreamInfoCallback(Audio366900 outer, AudioItem item){
		this.outer 	= outer;
		this.item 	= item;
	}
	
	@Override
	public void onError(String reason, int reasonCode) {
		// Only these codes keep the reason.
		if (reasonCode != -3 && reasonCode != -1) {
			return;
		}
		// Overwrites any earlier message.
		outer.fetchErrorMessage = reason;
	}

	@Override
	public void onDataLoaded(final FetchedData data) {
		this.outer.onStreamStatsLoaded(this.item, data);
	}
	
}
