/*
 * Receives track info for one AudioItem and fills the outer screen's track-info fields, then
 * records the track in history and shows dialog 2.
 */
package song.gururandawa.isharetere;

final class Audio366900_TrackInfoCallback 
	implements TrackInfoListener{
	
	final Audio366900 outer;
	final AudioItem item;

	Audio366900_TrackInfoCallback(Audio366900 outer, AudioItem item){
		this.outer 	= outer;
		this.item 	= item;
	}			

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		
		outer.removeDialog(3);	
		outer.cancelTrackInfoErrorMonitor();
		
		outer.trackInfoTitle		= this.item.title;
		if(trackInfo != null){
			outer.trackInfoArtist		= trackInfo.artist;
			outer.trackInfoAlbum		= trackInfo.album;
			outer.trackInfoYear			= trackInfo.year;
		}else{
			// A null result still shows the dialog, with the item's title and description and
			// empty artist, album and year.
			outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast	= "";
		outer.trackInfoDescription 	= item.description;
		
		outer.addCurrentTrackToHistory();
		
		outer.showingTrackInfo = true;

		outer.showTrackInfoContainer();

		outer.showDialog(2);					
	}	
	
}
